package com.ixnorix.plugin.default_plugin.util;

import java.io.Closeable;

public final class IOUtils {
    private IOUtils() {}

    /** Closes c, if any, and swallows what closing throws. */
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
