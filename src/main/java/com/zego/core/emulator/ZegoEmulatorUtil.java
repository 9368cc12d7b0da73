/*
 * Decides whether the app runs in an emulator by matching Build values against known emulator
 * markers. Every caller shares one instance.
 */
package com.zego.core.emulator;

import android.content.Context;
import android.os.Build;

/**
 * Tells an emulator from a device by the build values the system reports.
 */
public class ZegoEmulatorUtil {
    private static final ZegoEmulatorUtil sInstance = new ZegoEmulatorUtil();

    public static ZegoEmulatorUtil getSingleInstance() {
        return sInstance;
    }

    public boolean isEmulator(Context context) {
        // Each value is lower-cased first, with null read as an empty string, so the checks ignore
        // case. A missing value matches none of the startsWith or contains tests.
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String product = lower(Build.PRODUCT);
        String hardware = lower(Build.HARDWARE);
        // Any single match returns true. The brand and device check counts only when both start
        // with generic.
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator") || fingerprint.contains("sdk_gphone")
                || model.contains("emulator") || model.contains("android sdk built for")
                || lower(Build.MANUFACTURER).contains("genymotion")
                || (lower(Build.BRAND).startsWith("generic") && lower(Build.DEVICE).startsWith("generic"))
                || product.equals("sdk") || product.equals("google_sdk") || product.startsWith("sdk_")
                || product.contains("vbox86p") || product.contains("emulator")
                || hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.contains("vbox86");
    }

    /**
     * Null becomes an empty string so the string tests never see null.
     */
    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase();
    }
}
