/*
 * Small string and number helpers for the network code: MD5 of a string, stripping surrounding
 * quotes from an SSID, formatting an address held in an int, and a loose SSID comparison.
 */
package com.tencent.qlink.core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QlinkNetworkUtil {
    /**
     * Digests the UTF-8 bytes of str, giving 16 bytes, or null if MD5 or UTF-8 is unavailable; str
     * must not be null.
     */
    public static byte[] md5(String str) {
        byte[] md5Str = null;

        try {
            MessageDigest md5= MessageDigest.getInstance("MD5");
            md5Str = md5.digest(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {

        } catch (UnsupportedEncodingException e) {

        }

        return md5Str;
    }

    /**
     * Null gives "", and "\"abc\"" gives "abc". A string of two or fewer characters, such as two
     * quotes alone, comes back unchanged.
     */
    public static String trimQuotes(String str) {
        if (str == null) {
            return "";
        }

        int len = str.length();
        if (len > 2
                && str.charAt(0) == '\"'
                && str.charAt(len - 1) == '\"') {
            return str.substring(1, len - 1);
        } else {
            return str;
        }
    }

    /**
     * The lowest byte is printed first, so 0x0101A8C0 gives 192.168.1.1.
     */
    public static String intToIp(int i) {
        return (i & 0xFF) + "."
                + ((i >> 8) & 0xFF) + "."
                + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    /**
     * Case-insensitive match that also tries stripping quotes from one side, so "\"Home\"" matches
     * "home"; a null argument gives false.
     */
    public static boolean ssidEquals(String s1, String s2) {
        if (s1 != null && s2 != null) {
            return s1.equalsIgnoreCase(s2) || trimQuotes(s1).equalsIgnoreCase(s2) || s1.equalsIgnoreCase(trimQuotes(s2));
        }
        else {
            return false;
        }
    }
}
