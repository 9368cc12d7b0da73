/*
 * Drives native expression detection from the camera or from audio and hands each result to a Java
 * callback. startDetectExpression and stopDetectExpression only post work to the shared
 * AvatarThreadLooper, so the mode switch, permission check, native start or stop and audio
 * delegate wiring run there in posting order. mStarted stops a second start from running while the
 * engine is active. onExpression packs angles and blend values into a ZegoExpression for the
 * registered callback, and audio can be pushed to the engine through sendAudioData and
 * sendAudioLevel. The constructor creates the native engine and installs an AudioCapture as the
 * default audio delegate.
 */
package com.zego.avatar;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.zego.avatar.bean.ZegoExpression;
import com.zego.avatar.bean.ZegoExpressionDetectMode;
import com.zego.avatar.bean.ZegoFaceFeature;
import com.zego.camera.KiwiDebug;
import com.zego.core.AudioCapture;
import com.zego.core.AvatarThreadLooper;
import com.zego.core.ZALog;
import com.zego.core.ZegoAvatarUtil;

import java.nio.ByteBuffer;

public class ZegoInteractEngine implements IZegoInteractEngine, IDataCallback {
    private static final String TAG = "ZegoInteractEngine";

    private long mNativePtr = 0;
    private OnExpressionCallback mOnExpressionCallback;
    private boolean mStarted = false;
    private AudioDataDelegate mAudioDelegate = null;
    // The delegate detection started, which stop acts on even after setCustomAudioDelegate.
    private AudioDataDelegate mStartedAudioDelegate = null;

    protected ZegoInteractEngine(String modulePath) {
        // The native handle and the default delegate are set while holding this object's monitor,
        // the same lock that the synchronized start and stop methods take.
        synchronized (this) {
            mNativePtr = nativeCreate(modulePath);
            ZALog.i(TAG, "AiEngine, version:" );
            setCustomAudioDelegate(new AudioCapture());
        }
    }

    /**
     * The native engine is freed only here, when the garbage collector finalizes this wrapper.
     */
    @Override
    protected void finalize() throws Throwable {
        nativeDestroy(mNativePtr);
        super.finalize();
    }

    /**
     * Reports CameraNull when no context is registered, whichever permission is being checked. On
     * Android M (API 23) and later it reports the given error code if the permission is not
     * granted, while older versions always pass. Errors go to ZegoAvatarService.onError, and a
     * false result tells the caller to abort.
     */
    private static boolean checkDevicePermission(String permission, ZegoAvatarErrorCode errorCode) {
        if (ZegoAvatarUtil.getContext() == null) {
            ZALog.e(TAG, ZegoAvatarErrorCode.CameraNull.getMsg());
            ZegoAvatarService.onError(ZegoAvatarErrorCode.CameraNull.getErrorCode(), ZegoAvatarErrorCode.CameraNull.getMsg());
            return false;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ZegoAvatarUtil.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
            ZegoAvatarService.onError(errorCode.getErrorCode(), errorCode.getMsg());
            return false;
        }
        return true;
    }

    public ZegoFaceFeature detectFaceFeature(ByteBuffer buffer, int width, int height) {
        // The buffer and dimensions go to native detection without any checks on the Java side.
        return nativeDetectFaceFeature(mNativePtr, buffer, width, height);
    }

    public ZegoFaceFeature detectFaceFeature(Bitmap picBitMap){
        // A null bitmap is logged and gives a null result without any native call.
        if(picBitMap == null){
            Log.e(TAG, "picBitMap == null" );
            return null;
        }
        // The direct buffer gets getByteCount bytes of raw pixels in the bitmap's own format; a
        // 100x100 ARGB_8888 bitmap gives 100*100*4 = 40000 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(picBitMap.getByteCount());
        picBitMap.copyPixelsToBuffer(buffer);
        return nativeDetectFaceFeature(mNativePtr, buffer, picBitMap.getWidth(), picBitMap.getHeight());
    }

    public void onExpression(float angleX, float angleY, float angleZ, float[] expressions, long time) {
        ZegoExpression faceExpression = new ZegoExpression();
        faceExpression.timeStamp = time;
        faceExpression.angleX = angleX;
        faceExpression.angleY = angleY;
        faceExpression.angleZ = angleZ;
        faceExpression.expressions = expressions;
        // The callback is read once into a local variable, so a stop that clears the field between
        // the null check and the call cannot cause a NullPointerException.
        OnExpressionCallback callback = mOnExpressionCallback;
        if (callback != null) {
            callback.onExpression(faceExpression);
        }
    }

    public void onAIImageCallback(String id, ByteBuffer data, int width, int height, int type){
        // Forwards only when a static KiwiDebug hook is set; otherwise the image is dropped.
        KiwiDebug.OnKiwiDebugCallback debugCallback = KiwiDebug.sDebugCallback;
        if (debugCallback != null) {
            debugCallback.onAIImageCallback(id, data, width, height, type);
        }
    }

    public void setCameraHorizontalMirror(boolean needMirror) {
        ZegoAvatarUtil.setCameraMirrored(needMirror);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void sendAudioData(ByteBuffer data, int count, int ms, long timeStamp) {
        nativePushAudio(mNativePtr, data, count, ms, timeStamp);
    }

    public void sendAudioLevel(float level, int timeStamp) {
        nativePushAudioLevel(mNativePtr, level, timeStamp);
    }

    @Override
    public int getDetectExpressionMode() {
        return nativeGetDetectExpressionMode(mNativePtr);
    }

    @Override
    public synchronized void startDetectExpression(ZegoExpressionDetectMode detectMode, OnExpressionCallback faceExpressionCallback) {
        ZALog.i(TAG, "startDetectExpression called");

        // The lock covers only the posting. The body runs later on the looper thread, so returning
        // from this method does not mean detection has started.
        AvatarThreadLooper.getInstance().post(() -> {
            ZALog.i(TAG, "startDetectExpression mStarted：" + mStarted + " detectMode:" + detectMode);

            // A start while already running is ignored, which keeps the first mode and callback.
            if (mStarted) {
                return;
            }

            nativeSetDetectExpressionMode(mNativePtr, detectMode.getModel());

            mOnExpressionCallback = faceExpressionCallback;
            ZALog.i(TAG, "set mOnExpressionCallback " + mOnExpressionCallback);

            //每次开启前都从底层取一次当前模式
            int currentMode = nativeGetDetectExpressionMode(mNativePtr);
            // The native callback is registered before either start path, even when the permission
            // check that follows then aborts.
            nativeSetDetectExpressionCallback(mNativePtr);
            // If the mode is neither Camera nor Audio, no native detection starts, but the engine
            // is still marked started and audio capture below still begins.
            if (currentMode == ZegoExpressionDetectMode.Camera.getModel()) {
                boolean permissionEnable = checkDevicePermission(android.Manifest.permission.CAMERA, ZegoAvatarErrorCode.CameraPression);

                // A missing permission leaves mStarted false, but the callback assigned above
                // stays registered until a later stop or start.
                if (!permissionEnable) {
                    return;
                }
                nativeStartDetectExpression(mNativePtr);
            } else if (currentMode == ZegoExpressionDetectMode.Audio.getModel()) {
                boolean permissionEnable = checkDevicePermission(android.Manifest.permission.RECORD_AUDIO, ZegoAvatarErrorCode.AudioPression);
                if (!permissionEnable) {
                    return;
                }
                nativeStartAudioExpression(mNativePtr);
            }
            mStarted = true;
            // Audio capture runs for every mode except Camera. The id FLAG_AUDIO_AI used here must
            // match removeDataCallback and stop in stopDetectExpression.
            if (mAudioDelegate != null && currentMode != ZegoExpressionDetectMode.Camera.getModel()) {
                mStartedAudioDelegate = mAudioDelegate;
                mAudioDelegate.addDataCallback(AudioDataDelegate.FLAG_AUDIO_AI, this);
                mAudioDelegate.start(AudioDataDelegate.FLAG_AUDIO_AI);
            }
        });
    }

    @Override
    public synchronized void stopDetectExpression() {
        ZALog.i(TAG, "stopDetectExpression called");

        // Runs after any start posted earlier, so a start followed at once by a stop is undone in
        // that order.
        AvatarThreadLooper.getInstance().post(() -> {
            ZALog.i(TAG, "stopDetectExpression mStarted:" + mStarted);
            if (mStarted) {
                // Clearing the callback first keeps later onExpression calls from reaching the
                // caller.
                mOnExpressionCallback = null;
                ZALog.i(TAG, "set mOnExpressionCallback null stopDetectExpression");
                //每次停止前都从底层取一次当前模式
                int currentMode = nativeGetDetectExpressionMode(mNativePtr);
                // The branch follows the mode that native code reports now, so the stop call
                // matches the start path that this mode selected.
                if (currentMode == ZegoExpressionDetectMode.Camera.getModel()) {
                    nativeStopDetectExpression(mNativePtr);
                } else if (currentMode == ZegoExpressionDetectMode.Audio.getModel()) {
                    nativeStopAudioExpression(mNativePtr);
                }

                if (mStartedAudioDelegate != null && currentMode != ZegoExpressionDetectMode.Camera.getModel()) {
                    mStartedAudioDelegate.removeDataCallback(AudioDataDelegate.FLAG_AUDIO_AI);
                    mStartedAudioDelegate.stop(AudioDataDelegate.FLAG_AUDIO_AI);
                    mStartedAudioDelegate = null;
                }
            }
            // This is reset even when the engine was not started, so a stop before any start only
            // logs.
            mStarted = false;
        });

    }

    @Override
    public AudioDataDelegate getAudioDelegate() {
        // Returns the current delegate, which may not be the one that running detection started.
        return mAudioDelegate;
    }

    @Override
    public void setCustomAudioDelegate(AudioDataDelegate delegate) {
        // A swap while detection runs takes effect at the next start. Stop still acts on the
        // delegate that was started.
        mAudioDelegate = delegate;
    }

    private native long nativeCreate(String modelPath);
    private native void nativeDestroy(long ptr);
    private native void nativeSetDetectExpressionMode(long ptr, int mode);
    private native int nativeGetDetectExpressionMode(long ptr);
    private native void nativeStartDetectExpression(long ptr);
    private native void nativeStartAudioExpression(long ptr);
    private native void nativeStopDetectExpression(long ptr);
    private native void nativeStopAudioExpression(long ptr);
    private native void nativePushAudio(long ptr, ByteBuffer data, int channel, int ms, long timeStamp);
    private native void nativePushAudioLevel(long ptr, float level, int timeStamp);
    private native void nativeSetDetectExpressionCallback(long ptr);
    private native ZegoFaceFeature nativeDetectFaceFeature(long ptr, ByteBuffer data, int width, int height);

}
