package com.belrazo.util;

import java.io.Closeable;

public final class IOUtilsCompat {

    private IOUtilsCompat() {
    }

    /** Closes c, ignoring null and any error. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
