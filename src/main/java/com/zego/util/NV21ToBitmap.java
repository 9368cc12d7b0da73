package com.zego.util;

import android.content.Context;

/**
 * Turns NV21 camera frames into bitmaps; KiwiCPUCamera keeps one, built on the SDK's context.
 */
public class NV21ToBitmap {
    private final Context mContext;

    public NV21ToBitmap(Context context) {
        mContext = context;
    }
}
