/*
 * Runs an Android camera through the legacy Camera API on its own HandlerThread and hands each
 * preview frame to native code as YUV bytes. start creates the thread and handler, then blocks in
 * startCapture until a posted task opens the camera. That task also picks the preview size and
 * frame rate, builds an offscreen EGL surface whose OES texture is the preview target, queues
 * callback buffers and starts the preview. onPreviewFrame, checked to run on that thread, copies
 * each pooled buffer into a direct ByteBuffer, passes it with the computed rotation to
 * KiwiCamera.nativeOnFrameByYUV and returns the buffer to the camera. stop posts the teardown to
 * the same thread, waits for it, then quits the thread.
 */
package com.zego.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import com.zego.avatar.ZegoAvatarService;
import com.zego.core.ZALog;
import com.zego.core.ZegoAvatarUtil;
import com.zego.gl.EglCore;
import com.zego.gl.GlUtil;
import com.zego.gl.OffscreenSurface;
import com.zego.util.NV21ToBitmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class KiwiCPUCamera implements Camera.PreviewCallback, SurfaceTexture.OnFrameAvailableListener {

    /**
     * This many arrays, each one frame of width*height*3/2 bytes, cycle between the camera and
     * onPreviewFrame.
     */
    private static final int NUMBER_OF_CAPTURE_BUFFERS = 3;
    private static final String TAG = "KiwiCameraCPU";
    private static final boolean HANDLE_FRAME_ON_THREAD = false;

    private int mCameraWidth = 0;
    private int mCameraHeight = 0;
    /**
     * setupCameraParams swaps these two so that width is the longer side before it chooses a
     * preview size.
     */
    private int mPreferWidth = 0;
    private int mPreferHeight = 0;

    private Camera mCamera = null;
    private Camera.CameraInfo mCamInfo = null;
    boolean mFront = true;
    /**
     * setupCameraParams overwrites this with the rate the camera actually reports.
     */
    int mFrameRate = 20;
    private SurfaceTexture mTexture = null;
    private int mInputTextureId;

    private boolean mIsFrameReady = false;
    private OffscreenSurface mEglSurface;
    /**
     * Arrays hash by identity, so this set holds exactly the arrays queued for the current
     * session. onPreviewFrame rejects any other array, and the set is emptied on stop.
     */
    private final Set<byte[]> queuedBuffers = new HashSet<>();

    private long mLastFrameTime;
    private Timer mKiwiCameraCheckTimer;

    private HandlerThread mThread = null;
    /**
     * This is volatile because start assigns it on the caller's thread while other threads read it
     * to post work.
     */
    private volatile Handler cameraThreadHandler = null;
    private static final int CAMERA_STOP_TIMEOUT_MS = 7000;
    /**
     * startCapture sets this before posting the camera task, and the stop task clears it. Posting,
     * the posted tasks and frame callbacks all check it.
     */
    private final AtomicBoolean isCameraRunning = new AtomicBoolean();

    private int mFrameCount = 0;

    /**
     * Holds a direct copy of the latest frame and is reused while the frame length stays the same.
     */
    private volatile ByteBuffer yuvBuffer = null;
    private final long mNativePtr;
    /**
     * Computed in setupCameraParams and sent with every frame.
     */
    private int mImageRotation;
    private NV21ToBitmap nv21ToBitmap = null;

    public KiwiCPUCamera(long nativePtr) {
        mNativePtr = nativePtr;
        nv21ToBitmap = new NV21ToBitmap(ZegoAvatarUtil.getContext());
    }

    /**
     * When no handler exists yet this only logs. Otherwise it throws if the caller is not the
     * camera looper's thread.
     */
    private void checkIsOnCameraThread() {
        if (cameraThreadHandler == null) {
            ZALog.e(TAG, "Camera is not initialized - can't check thread.");
        } else if (Thread.currentThread() != cameraThreadHandler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    /**
     * Needs mCamera open and mCameraWidth/mCameraHeight set by setupCameraParams. Clearing first
     * makes arrays from an earlier session invalid in onPreviewFrame.
     */
    private void createBufferPool() {
        ZALog.i(TAG, "createBufferPool");
        queuedBuffers.clear();
        // For example, 1280x720 gives 1382400 bytes, the YUV420 size of one frame.
        final int frameSize = mCameraWidth * mCameraHeight * 3 / 2;
        for (int i = 0; i < NUMBER_OF_CAPTURE_BUFFERS; ++i) {
            final ByteBuffer buffer = ByteBuffer.allocateDirect(frameSize);
            queuedBuffers.add(buffer.array());
            mCamera.addCallbackBuffer(buffer.array());
        }
    }

    private void frameLog(String tag, String log) {
        ZALog.s(tag, mFrameCount, log);
    }

    /**
     * Maps display rotation to degrees, with ROTATION_90 as -90 and ROTATION_270 as +90. It
     * returns 0 when no context or window manager is available.
     */
    private int getDisplayRotation() {
        Context context = ZegoAvatarUtil.getContext();
        if (context == null) return 0;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(null == windowManager) return 0;

        int rotation = windowManager.getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return -90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 90;
            default: return 0;
        }
    }

    /**
     * Posts with this instance as the token so that removeCallbacksAndMessages(this) on stop can
     * drop it. It returns false without posting if there is no handler or the camera is not marked
     * running.
     */
    private boolean maybePostOnCameraThread(Runnable runnable) {
        return (cameraThreadHandler != null && isCameraRunning.get()
                && cameraThreadHandler.postAtTime(
                runnable, this, SystemClock.uptimeMillis()));
    }

    /**
     * Opens the first camera whose facing matches mFront, else the default camera. It returns
     * false if a camera is already held or none opens, and exceptions from Camera.open propagate
     * to the caller.
     */
    private boolean openCamera() {
        int facing = mFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

        if (mCamera != null)
            return false;

        mCamInfo = new Camera.CameraInfo();
        int cameras = Camera.getNumberOfCameras();
        int i;

        for (i = 0; i < cameras; i++) {
            Camera.getCameraInfo(i, mCamInfo);
            if (mCamInfo.facing == facing)
            {
                mCamera = Camera.open(i);
                break;
            }
        }

        if (mCamera == null) {
            ZALog.i(TAG,"[WARNING] no camera found, try default\n");
            mCamera = Camera.open();
            if(mCamera == null) {
                ZALog.i(TAG,"[ERROR] no camera found\n");
                return false;
            }
        }
        return true;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        mCamInfo = null;
    }

    private void setupCameraParams() {
        int screenRotation = getDisplayRotation();

        if(mCamInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: orientation 270 with screen 0 gives 90. Back example: orientation 90
            // with screen -90 gives (90+90+360)%360 = 180.
            mImageRotation = mCamInfo.orientation + screenRotation - 180;
        } else {
            mImageRotation = (mCamInfo.orientation - screenRotation + 360) % 360;
        }

        // setDisplayOrientation can throw; fall back to a rotation derived from the sensor orientation.
        try {
            mCamera.setDisplayOrientation(mImageRotation);
            ZALog.d(TAG, "setupCameraParams: ImageRotation:" + mImageRotation);
        } catch (Exception e) {
            ZALog.e(TAG, "setupCameraParams: ImageRotation:" + mImageRotation + ", error: " + e.getMessage());
            // For example, orientation 270 falls back to 90.
            mImageRotation = (mCamInfo.orientation + 180) % 360;
            ZALog.e(TAG, "setupCameraParams: ImageRotation fallback to :" + mImageRotation);
        }

        Camera.Parameters params = mCamera.getParameters();

        int h = mPreferHeight;
        int w = mPreferWidth;

        if(h > w) {  // swap so that width is the longer side
            mPreferHeight = w;
            mPreferWidth = h;
        }

        // An empty size list yields null, so sz.width throws and createCamOnCameraThread reports
        // the setup failure.
        Camera.Size sz = CameraUtil.getOptimalPreviewSize(params.getSupportedPreviewSizes(), mPreferWidth, mPreferHeight);

        mCameraWidth = sz.width;
        mCameraHeight = sz.height;
        ZALog.i(TAG, "setupCameraParams: camera width=" + mCameraWidth + ", height=" + mCameraHeight);

        params.setPreviewSize(sz.width, sz.height);

        // Only a fixed range equal to mFrameRate*1000 is applied; at 20 fps that is [20000,
        // 20000]. Otherwise the camera's current range is kept.
        for(int[] range : params.getSupportedPreviewFpsRange()) {
            if((range[0] == range[1]) && (range[0] == mFrameRate * 1000)) {
                params.setPreviewFpsRange(range[0], range[1]);
                break;
            }
        }

        int[] range = new int[2];

        params.getPreviewFpsRange(range);

        // Reads back the effective range. A fixed range gives its value, and a variable range
        // gives half its maximum, so [15000, 30000] yields 15.
        if(range[0] == range[1])
            mFrameRate = range[0] / 1000;
        else
            mFrameRate = range[1] / 2 / 1000;

        ZALog.i(TAG, "setupCameraParams: mFrameRate: " + mFrameRate);

        params.setRecordingHint(false);

        boolean focusModeSet = false;
        for(String focusMode : params.getSupportedFocusModes()) {
            if(focusMode.compareTo("continuous-video") == 0) {
                try {
                    params.setFocusMode(focusMode);
                    focusModeSet = true;
                    break;
                } catch (Exception e) {
                    ZALog.i(TAG,"[WARNING] vcap: set focus mode error (stack trace followed)!!!\n");
                    e.printStackTrace();
                }
            }
        }
        if (!focusModeSet) {
            ZALog.i(TAG,"[WARNING] vcap: focus mode left unset !!\n");
        }

        // A failure here is only logged, and setup still counts as successful.
        try {
            mCamera.setParameters(params);
        } catch (Exception e) {
            ZALog.i(TAG,"vcap: set camera parameters error with exception\n");
            e.printStackTrace();
        }
    }

    /**
     * Runs on the camera thread right after createCamOnCameraThread succeeds.
     */
    private void startCamOnCameraThread() {
        checkIsOnCameraThread();
        if (!isCameraRunning.get() || mCamera == null) {
            ZALog.e(TAG, "startPreviewOnCameraThread: Camera is stopped");
            return;
        }

        mEglSurface = new OffscreenSurface(new EglCore(), mCameraWidth, mCameraHeight);
        // The context must be current before the OES texture is created, and it stays current on
        // this thread.
        mEglSurface.makeCurrent();

        mInputTextureId = GlUtil.createOESTextureObject();
        mTexture = new SurfaceTexture(mInputTextureId);
        mTexture.setOnFrameAvailableListener(this);

        // Attach the preview output to the texture.
        try {
            // Failures here and at startPreview are reported through ZegoAvatarService.onError,
            // but the method continues.
            mCamera.setPreviewTexture(mTexture);
        } catch (IOException e) {
            ZALog.e(TAG, "Camera.setPreviewTexture error :" + e.getMessage());
            ZegoAvatarService.onError(-34, "Camera.setPreviewTexture error :" + e.getMessage());
        }

        // Buffers are queued before the callback is set and preview starts, so the first frames
        // have an array to land in.
        createBufferPool();

        // Start the preview.
        mCamera.setPreviewCallbackWithBuffer(this);

        try {
            mCamera.startPreview();
        }catch (Exception e) {
            ZALog.e(TAG, "startPreview Exection: " + e.getMessage());
            ZegoAvatarService.onError(-35, "Camera.startPreview error :" + e.getMessage());
        }

        ZALog.i(TAG, "startCamOnCameraThread done");
    }

    /**
     * getAndSet makes a second call return 0 without posting. It returns -2 if nothing was posted,
     * -3 on timeout and -1 if interrupted. Otherwise it returns 0, even when the posted task
     * failed.
     */
    private int startCapture() {
        if (isCameraRunning.getAndSet(true)) {
            ZALog.e(TAG, "Camera has already been started.");
            return 0;
        }
        if(mKiwiCameraCheckTimer != null) {
            mKiwiCameraCheckTimer.cancel();
        }

        final CountDownLatch latch = new CountDownLatch(1);

        final boolean didPost = maybePostOnCameraThread(() -> {
            if (createCamOnCameraThread()) {
                startCamOnCameraThread();
            } else {
                ZALog.e(TAG, "Calling createCamOnCameraThread(), error!!!");
            }
            // The latch counts down on failure too, so the wait ends as soon as the task finishes
            // either way.
            latch.countDown();
        });
        if (!didPost) {
            ZALog.e(TAG, "Calling startCapture(), camera thread not created!!!");
            return -2;
        }else {
            try {
                ZALog.i(TAG, "wait for camera start");
                boolean isOK = latch.await(CAMERA_STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (!isOK) {
                    ZALog.e(TAG, "Camera start timeout");
                    return -3;
                }else {
                    ZALog.i(TAG, "wait for camera start done");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                ZALog.e(TAG, "Calling startCapture() await error. " + e.getMessage());
                return -1;
            }
        }

        ZALog.i(TAG,"startCapture done");

        return 0;
    }

    /**
     * Returns false and reports -30 when openCamera returns false, -31 when it throws and -32 when
     * setupCameraParams throws.
     */
    private boolean createCamOnCameraThread() {
        checkIsOnCameraThread();
        if (!isCameraRunning.get()) {
            ZALog.e(TAG, "startCaptureOnCameraThread: Camera is stopped");
            return false;
        } else {
            try {
                if(!openCamera()) {
                    ZALog.e(TAG, "未检测到摄像头");
                    ZegoAvatarService.onError(-30, "未检测到摄像头");
                    return false;
                }
            } catch (Exception e) {
                ZegoAvatarService.onError(-31, "打开摄像头失败");
                ZALog.e(TAG, "openCamera Exection: " + e.getMessage());
                return false;
            }

            try {
                setupCameraParams();
            }catch (Exception e) {
                ZegoAvatarService.onError(-32, "设置摄像头参数失败");
                ZALog.e(TAG, "setupCameraParams Exection: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    private void stopCaptureOnCameraThread(boolean stopHandler) {
        checkIsOnCameraThread();
        ZALog.d(TAG, "stopCaptureOnCameraThread");

        // Clearing the flag first makes later frames and tasks that have already been dispatched
        // bail out.
        if (stopHandler) {
            // Mark the camera stopped and drop pending tasks posted for this instance.
            isCameraRunning.set(false);
            cameraThreadHandler.removeCallbacksAndMessages(this);
        }

        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
        }

        // mTexture and mInputTextureId are created together with mEglSurface, so a non-null
        // surface implies both exist.
        if(mEglSurface != null) {
            ZALog.i(TAG, "do camera stop, clear surface");

            mTexture.release();
            mTexture = null;

            GlUtil.deleteBuffer(mInputTextureId);

            mEglSurface.release();
            mEglSurface = null;
        }

        // Any array still held by the camera is now rejected in onPreviewFrame.
        queuedBuffers.clear();
    }

    /**
     * Get the latest camera frame
     */
    public int updateTexture(float[] texMatrix) {

        if(this.mIsFrameReady) {
            this.mIsFrameReady = false;
        }

        this.mTexture.updateTexImage();

        this.mTexture.getTransformMatrix(texMatrix);

        return this.mInputTextureId;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        this.mIsFrameReady = true;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        mFrameCount++;

        frameLog(TAG, "onPreviewFrame start");

        checkIsOnCameraThread();

        this.mLastFrameTime = System.currentTimeMillis();

        if (!isCameraRunning.get()) {
            ZALog.e(TAG, "onPreviewFrame: Camera is stopped");
            return;
        }

        frameLog(TAG, "onPreviewFrame: Camera get frame");

        long now = SystemClock.elapsedRealtime();
        // The interval since the previous callback is reported to KiwiDebug.
        KiwiDebug.onCameraCapture(now - lastCaptureTime);
        lastCaptureTime = now;

        if (!queuedBuffers.contains(data)) {
            // |data| is an old invalid buffer.
            frameLog(TAG, "onPreviewFrame: data not valid");
            return;
        }

        // Reallocates only when the frame length changes. rewind followed by put overwrites the
        // buffer from position 0.
        if (yuvBuffer == null || yuvBuffer.capacity() != data.length) {
            yuvBuffer = ByteBuffer.allocateDirect(data.length);
        }
        yuvBuffer.rewind();
        yuvBuffer.put(data);

        // Pass the frame to the native side unless AI processing is disabled
        if (!KiwiDebug.sDisableAI) {
            now = SystemClock.elapsedRealtime();
            KiwiDebug.onInterpreterStart(now - lastHandleTime);
            lastHandleTime = now;

            now = SystemClock.elapsedRealtime();
            // Width, height and rotation are the values setupCameraParams chose for this session.
            KiwiCamera.nativeOnFrameByYUV(mNativePtr, mCameraWidth, mCameraHeight, yuvBuffer, mImageRotation, !ZegoAvatarUtil.isCameraMirrored());
            KiwiDebug.onInterpreterCost(SystemClock.elapsedRealtime() - now);
            frameLog(TAG, "onInterpreterCost end");
        }


        frameLog(TAG, "addCallbackBuffer start");
        try {
            // Returning the array keeps the pool cycling. The early returns above skip this, so
            // their arrays are not requeued.
            camera.addCallbackBuffer(data);
        } catch (Exception e) {
            e.printStackTrace();
            ZALog.e(TAG, "addCallbackBuffer error:" + e.getMessage());
        }

        frameLog(TAG, "onPreviewFrame function end");
    }

    /**
     * These timestamps only feed intervals to KiwiDebug.
     */
    private long lastHandleTime = 0;
    private long lastCaptureTime = 0;

    /**
     * Returns 0 immediately if posting fails, when no handler exists or the camera is not running.
     * Otherwise it waits up to CAMERA_STOP_TIMEOUT_MS and returns 0 even on timeout or
     * interruption.
     */
    public int stopCapture() {
        ZALog.i(TAG, "stopCapture");
        if (mKiwiCameraCheckTimer != null) {
            mKiwiCameraCheckTimer.cancel();
            mKiwiCameraCheckTimer = null;
        }

        CountDownLatch latch = new CountDownLatch(1);
        boolean didPost = maybePostOnCameraThread(() -> {
            // Teardown and release run on the camera thread, where the EGL context was made
            // current and frame callbacks arrive.
            stopCaptureOnCameraThread(true /* stopHandler */);
            releaseCamera();
            latch.countDown();
        });
        if (!didPost) {
            ZALog.e(TAG, "Calling stopCapture() for already stopped camera.");
            return 0;
        }
        try {
            ZALog.i(TAG, "Camera wait for stop");
            boolean isOK = latch.await(CAMERA_STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!isOK) {
                ZALog.e(TAG, "Camera stop timeout");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ZALog.i(TAG, "stopCapture done");
        return 0;
    }

    /**
     * Each call creates a new HandlerThread. The preferred size is stored before startCapture
     * because setupCameraParams reads it on the camera thread.
     */
    public void start(int width, int height) {
        ZALog.i(TAG, "camera start, width: " + width + ", height: " + height);
        mThread = new HandlerThread("kiwi-camera");
        mThread.start();
        cameraThreadHandler = new Handler(mThread.getLooper());

        mPreferWidth = width;
        mPreferHeight = height;

        int rec =  this.startCapture();

        ZALog.i(TAG, "camera start, result: " + rec);
    }

    public void stop() {
        ZALog.i(TAG, "camera stop run in");
        if (!isCameraRunning.get()) {
            ZALog.e(TAG, "camera stop, but not camera running, return");
            return;
        }

        // The thread is quit only after stopCapture's wait, so the posted teardown gets to run
        // first.
        stopCapture();
        if(mThread != null) {
            mThread.quit();
            mThread = null;
        }
    }
}
