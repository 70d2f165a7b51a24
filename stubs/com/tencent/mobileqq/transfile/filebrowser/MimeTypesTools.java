// Stands in for the host app's MIME type lookup.
package com.tencent.mobileqq.transfile.filebrowser;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps a file name's last extension, lower-cased, to a MIME type: its own table first, then
 * Android's MimeTypeMap, else application/octet-stream. A null or dotless name skips both and gets
 * the default, and "a.tar.gz" is looked up as "gz".
 */
public class MimeTypesTools {

    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        String[] pairs = {
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp", "heic", "image/heic",
                "mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska", "webm", "video/webm",
                "avi", "video/x-msvideo", "mov", "video/quicktime", "wmv", "video/x-ms-wmv",
                "rmvb", "video/vnd.rn-realvideo",
                "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav", "ogg", "audio/ogg",
                "amr", "audio/amr", "flac", "audio/flac",
                "txt", "text/plain", "htm", "text/html", "html", "text/html",
                "pdf", "application/pdf", "doc", "application/msword", "xls", "application/vnd.ms-excel",
                "ppt", "application/vnd.ms-powerpoint",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "zip", "application/zip", "rar", "application/x-rar-compressed", "7z", "application/x-7z-compressed",
                "apk", "application/vnd.android.package-archive",
        };
        for (int i = 0; i < pairs.length; i += 2) {
            TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    /** The MIME type of a file name from its extension; "application/octet-stream" when unknown. */
    public static String getMimeType(Context context, String fileName) {
        String ext = "";
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0) {
            ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        String type = TYPES.get(ext);
        if (type == null && ext.length() > 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type != null ? type : "application/octet-stream";
    }
}
