// Stands in for the host app's qlink helper.
package cooperation.qlink;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.qphone.base.util.BaseApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The QR code's account and nick fields, the scan data exchanged between phones, and the
 * per-account unread flag of received files.
 */
public class QlinkHelper {

    private static final String QR_PREFIX = "qqf2f://qf/";
    private static final String PREFS = "qlink_helper";

    /** What a scanned QR code or a peer's scan data tells; every field is a string, null when absent. */
    public static class QRScanInfo {
        public String uin;
        public String deviceType;
        public String peerUin;
        public String peerNick;
        public String pairKey;
        public String ssid;
    }

    /** The account for the QR code's "u" field: URL-safe Base64 of its UTF-8 bytes. */
    public static String encodeAccount(String account) {
        return encodeUrlSafe(account);
    }

    /** The (already URL-encoded) nick for the QR code's "n" field, encoded as the account is. */
    public static String encodeNick(String urlEncodedNick) {
        return encodeUrlSafe(urlEncodedNick);
    }

    /**
     * Reads the text of a QR code ("qqf2f://qf/?i=...&u=...&n=...&o=...&k=...&p=...": u and n
     * as encodeAccount/encodeNick wrote them, o the device type, k the pair key, p the SSID).
     * Null when the text is not one.
     */
    public static QRScanInfo parseQRScanInfo(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        if (!text.startsWith(QR_PREFIX)) {
            return null;
        }
        String query = text.substring(QR_PREFIX.length());
        if (query.startsWith("?")) {
            query = query.substring(1);
        }
        QRScanInfo info = new QRScanInfo();
        try {
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = part.substring(0, eq);
                String value = part.substring(eq + 1);
                if (key.equals("u")) {
                    info.peerUin = decodeUrlSafe(value);
                } else if (key.equals("n")) {
                    info.peerNick = URLDecoder.decode(decodeUrlSafe(value), "UTF-8");
                } else if (key.equals("o")) {
                    info.deviceType = value;
                } else if (key.equals("k")) {
                    info.pairKey = String.valueOf(Integer.parseInt(value));
                } else if (key.equals("p")) {
                    info.ssid = value;
                }
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return null;
        }
        if (info.deviceType == null || info.pairKey == null) {
            return null;
        }
        return info;
    }

    /** The scan data sent to a peer: Base64 of the text's UTF-8 bytes; null for a null text. */
    public static String encodeScanData(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text that encodeScanData encoded; null when {@code data} is not such an encoding. */
    public static String decodeScanData(String data) {
        if (data == null) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(data.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean hasRecvFileUnreadFlag(String account) {
        return prefs().getBoolean("recv_file_unread_" + account, false);
    }

    public static void setRecvFileUnreadFlag(String account, boolean unread) {
        prefs().edit().putBoolean("recv_file_unread_" + account, unread).apply();
    }

    private static SharedPreferences prefs() {
        return BaseApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String encodeUrlSafe(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeUrlSafe(String text) {
        return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
