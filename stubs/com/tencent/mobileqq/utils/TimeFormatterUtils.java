// Stands in for the host app's time formatter; this stand-in formats nothing, so there is nothing to set up.
package com.tencent.mobileqq.utils;

public class TimeFormatterUtils {

    public static void init() {
    }
}
