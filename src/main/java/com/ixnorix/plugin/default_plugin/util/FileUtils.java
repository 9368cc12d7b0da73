package com.ixnorix.plugin.default_plugin.util;

import android.content.Context;

import java.io.File;

public final class FileUtils {
    private FileUtils() {}

    /** The folder name under the app's files folder, created when missing. */
    public static File getDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
