/*
 * Null-safe check: null and zero-length sequences both count as empty.
 */
package com.belrazo.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
