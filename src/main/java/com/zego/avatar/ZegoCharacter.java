/*
 * Wraps a native avatar character by holding the handle returned by nativeCreate and passing it to
 * each native method this class calls afterwards. The setters forward their arguments to native
 * code. setExpression also keeps the expression's timestamp for getTimeStamp, and setViewport
 * keeps the chosen state. The handle is created in the constructor and released only when the
 * garbage collector finalizes this wrapper.
 */
package com.zego.avatar;

import android.text.TextUtils;

import com.zego.avatar.bean.ZegoAvatarViewState;
import com.zego.avatar.bean.ZegoExpression;
import com.zego.core.ZALog;

public class ZegoCharacter {

    public static final String TAG = "ZegoCharacter";

    private long mNativePtr = 0;
    private ZegoAvatarViewState mViewportState = ZegoAvatarViewState.half;
    private long mExpressionTimeStamp = 0;

    /**
     * A null or empty path falls back to the bundled male model path before the native object is
     * created, so nativeCreate always receives a non-empty path.
     */
    protected ZegoCharacter(String modulePath) {
        if(TextUtils.isEmpty(modulePath)) {
            modulePath = "bundle/male/Model/male";
        }
        mNativePtr = nativeCreate(modulePath);
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native character when this wrapper is collected; nothing else releases it, so
        // the handle stays usable for the wrapper's whole lifetime.
        nativeDestroy(mNativePtr);
        super.finalize();
    }

    public long getNativePtr() {
        return mNativePtr;
    }

    public void setAvatarSize(int size) {
        nativeUpdateCameraPosition(mNativePtr, size);
    }

    public void setViewport(ZegoAvatarViewState viewportState) {
        mViewportState = viewportState;
        // The native side receives only the numeric code, for example 1 for half.
        nativeSetViewport(mNativePtr, viewportState.getStateCode());
    }

    public void setExpression(ZegoExpression expression) {
        // A null expression is ignored and leaves the previous timestamp in place for
        // getTimeStamp.
        if (expression == null) {
            return;
        }
        mExpressionTimeStamp = expression.timeStamp;
        nativeSetBlendShape(mNativePtr, expression.angleX, expression.angleY, expression.angleZ, expression.expressions);
    }

    public long getTimeStamp() { return mExpressionTimeStamp;}

    public void enableAnimation(boolean enable) {
        // The flag reaches native code as the text "true" or "false".
        nativeEnableAnimator(mNativePtr, String.valueOf(enable));
    }

    public void playAnimation(String name) {
        nativePlayAnimator(mNativePtr, name);
    }

    public void setPackage(String packagePath) {
        ZALog.i(TAG,"setPackage value:" + packagePath);
        nativeSetPackage(mNativePtr, packagePath);
    }

    public void setProperty(String key, float value) {
        ZALog.i(TAG,"setProperty key:" + key + " value:" + value);
        // The float is sent as its Float.toString text, so 0.5f becomes "0.5"; both overloads log
        // the key and value first.
        nativeSetProperty(mNativePtr, key, Float.toString(value));
    }

    public void setProperty(String key, String value) {
        ZALog.i(TAG,"setProperty key:" + key + " value:" + value);
        nativeSetProperty(mNativePtr, key, value);
    }

    public int getFPS() {
        return nativeGetFPS(mNativePtr);
    }

    private native long nativeCreate(String path);
    private native void nativeDestroy(long ptr);
    private native void nativeUpdateCameraPosition(long ptr, int radius);
    private native void nativeSetViewport(long ptr, int type);
    private native void nativeEnableAnimator(long ptr, String enable);
    private native void nativePlayAnimator(long ptr, String name);
    private native void nativeSetPackage(long ptr, String config);
    private native void nativeSetProperty(long ptr, String key, String value);
    private native void nativeRemoveProperty(long ptr, String key);
    private native void nativeSetBlendShape(long ptr, float angleX, float angleY, float angleZ, float[] blendShape);
    private native int nativeGetFPS(long ptr);
}
