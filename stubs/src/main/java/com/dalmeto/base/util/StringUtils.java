/*
 * Stand-in for the product's string helpers (base platform, not shipped with
 * the adapter).
 */
package com.dalmeto.base.util;

public class StringUtils {

    public static boolean isNonBlank(String s) {
        return s != null && s.trim().length() > 0;
    }
}
