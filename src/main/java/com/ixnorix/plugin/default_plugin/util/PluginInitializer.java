package com.ixnorix.plugin.default_plugin.util;

import android.content.Context;

/** Starts the default plugin's work once the user has agreed to the licence. */
public class PluginInitializer {
    private static volatile Context appContext;

    public void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        FileUtils.getDir(appContext, "crash");
    }

    /** True once init has run in this process. */
    public static boolean isInitialized() {
        return appContext != null;
    }
}
