/*
 * Static helpers: a weakly held Context set by setContext and read by getContext, a
 * camera-mirrored flag, Activity lookup, and log directory resolution. getLogPath prefers the
 * app's external files directory when storage is mounted, falls back to the internal files
 * directory, and creates the directory if it is missing.
 */
package com.zego.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class ZegoAvatarUtil {
    private static String TAG = "ZegoAvatarUtil";

    /**
     * Being weak, getContext gives null once the stored context is collected, and getLogPath then
     * returns an empty string.
     */
    private static WeakReference<Context> mContext = new WeakReference(null);
    /**
     * Plain static field with no synchronization, shared by every caller.
     */
    private static boolean mIsCameraMirrored = false;

    /**
     * Walks ContextWrapper layers the same way as UnityPlayerManager.findActivity.
     */
    public static Activity findActivity(Context ctx) {
        if (ctx == null) {
            return null;
        }

        Context tempCtx = ctx;
        while (tempCtx instanceof ContextWrapper && !(tempCtx instanceof Activity)) {
            tempCtx = ((ContextWrapper) tempCtx).getBaseContext();
        }

        if (tempCtx instanceof Activity) {
            return (Activity) tempCtx;
        }
        return null;
    }

    // 拿到context
    public static Context getContext() {
        return mContext.get();
    }

    // 获取log路径
    public static String getLogPath() {
        Context context = getContext();
        // An empty string means no context; null, returned further down, means no usable or
        // creatable directory. Callers see these as two distinct results.
        if (context == null) {
            return "";
        }

        File rootDir = null;
        // getExternalFilesDir can still return null when mounted, and the check below covers that.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File extDir = context.getExternalFilesDir(null);
            if (extDir != null) {
                String extPath = extDir.getAbsolutePath();
                if (!TextUtils.isEmpty(extPath)) {
                    rootDir = new File(extPath);
                }
            }
        }

        if (rootDir == null) {
            File file = context.getFilesDir();
            if (file != null) {
                String filesPath = file.getAbsolutePath();
                if (!TextUtils.isEmpty(filesPath)) {
                    rootDir = new File(filesPath);
                }
            }
        }

        if (rootDir == null) {
            return null;
        }

        // Existence is checked again after mkdirs, rather than trusting its return value.
        if (!rootDir.exists()) {
            rootDir.mkdirs();
            if (!rootDir.exists()) {
                // create directory fail
                return null;
            }
        }
        return rootDir.getAbsolutePath();
    }

    public static boolean isCameraMirrored() {
        return mIsCameraMirrored;
    }

    public static void setCameraMirrored(boolean isCameraMirrored) {
        mIsCameraMirrored = isCameraMirrored;
    }

    public static void setContext(Context context) {
        mContext = new WeakReference<>(context);
    }
}
