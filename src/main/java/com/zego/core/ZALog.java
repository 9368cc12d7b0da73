/*
 * Forwards each message to a native logger with a level code from 0 to 3, putting "tag:" before
 * the message when a tag is given. Only w and e also write to Android logcat, under "ZALog" or
 * "ZALog:" plus the tag; d and i go only to native code. s takes the caller's raw level and sends
 * it to a separate native sampling log.
 */
package com.zego.core;

import android.util.Log;

public class ZALog {
    /**
     * These level codes are passed to the native functions as they are.
     */
    private static final int DEBUG = 0;
    private static final int INFO = 1;
    private static final int WARN = 2;
    private static final int ERROR = 3;
    private static final String TAG = "ZALog";

    public static void s(String tag, int level, String msg)
    {
        nativeSamplingLog(level, tag + ":" + msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
        nativeZALog(WARN, msg);
    }

    public static void d(String msg) {
        nativeZALog(DEBUG, msg);
    }

    public static void i(String msg) {
        nativeZALog(INFO, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
        nativeZALog(ERROR, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(TAG + ":" + tag, msg);
        nativeZALog(WARN, tag + ":" + msg);
    }

    public static void d(String tag, String msg) {
        nativeZALog(DEBUG, tag + ":" + msg);
    }

    public static void i(String tag, String msg) {
        nativeZALog(INFO, tag + ":" + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG + ":" + tag, msg);
        nativeZALog(ERROR, tag + ":" + msg);
    }

    private static native int nativeZALog(int level, String msg);

    private static native int nativeSamplingLog(int level, String msg);
}
