package com.zego.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One worker thread with a looper; engine work posted here runs in order, off the UI thread.
 */
public class AvatarThreadLooper {
    private static final AvatarThreadLooper sInstance = new AvatarThreadLooper();

    private final Handler mHandler;

    private AvatarThreadLooper() {
        HandlerThread thread = new HandlerThread("zego-avatar");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public static AvatarThreadLooper getInstance() {
        return sInstance;
    }

    public boolean post(Runnable runnable) {
        return mHandler.post(runnable);
    }
}
