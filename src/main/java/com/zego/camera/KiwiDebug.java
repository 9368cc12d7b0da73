/*
 * Holds global debug switches and forwards timing events to one optional listener stored in
 * sDebugCallback. Each forwarder does nothing while that listener is null.
 */
package com.zego.camera;

import com.zego.core.ZALog;

import java.nio.ByteBuffer;

public class KiwiDebug {
    private  static final  String TAG = "KiwiCameraDebug";

    /**
     * These public static flags are only declared here and are not read by any code in this class.
     */
    public static boolean sShowDebugInfo = false;
    public static boolean sShowAIImage = false;
    public static boolean sDisableAI = false;
    public static OnKiwiDebugCallback sDebugCallback;

    public KiwiDebug() {
        ZALog.i(TAG, "KiwiDebug");
    }

    public static void onCameraCapture(long time) {
        if (sDebugCallback != null) {
            sDebugCallback.onCameraCapture(time);
        }
    }

    public static void onInterpreterStart(long time) {
        if (sDebugCallback != null) {
            sDebugCallback.onInterpreterStart(time);
        }
    }

    public static void onInterpreterCost(long time) {
        if (sDebugCallback != null) {
            sDebugCallback.onInterpreterCost(time);
        }
    }

    public interface OnKiwiDebugCallback {
        /**
         * Unlike the other three methods, this one has no static forwarder in this class.
         */
        void onAIImageCallback(String name, ByteBuffer buffer, int width, int height, int rowBytes);
        void onCameraCapture(long time);
        void onInterpreterStart(long time);
        void onInterpreterCost(long time);
    }


}
