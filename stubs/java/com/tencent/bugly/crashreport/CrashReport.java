// Stand-in for Tencent's Bugly crash reporting (a crash-report service no registry we reach
// serves): it keeps the app id it is started with and reports nothing anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static volatile String appId;

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        CrashReport.appId = appId;
        Log.i("CrashReport", "crash reporting started for app " + appId);
    }

    /** The app id given to initCrashReport; null before it. */
    public static String getAppId() {
        return appId;
    }
}
