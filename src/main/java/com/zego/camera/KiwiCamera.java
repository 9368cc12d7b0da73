/*
 * Captures frames from the Android Camera into an OES texture on a dedicated GL producer thread,
 * converts each one into an RGBA texture, and hands that texture id to native code along with the
 * stored native pointer. start records the preferred size and calls doStartCamera, which creates
 * the thread and, on it, creates the OES texture and its SurfaceTexture, opens and configures the
 * camera, and builds the converter. Each frame-available callback posts work to the GL thread:
 * update the texture, draw, glFinish, then nativeOnFrameByTexture. stop posts teardown to that
 * same thread and joins it, so it needs a prior start.
 */
package com.zego.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES30;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.zego.avatar.ZegoAvatarService;
import com.zego.core.ZALog;
import com.zego.core.ZegoAvatarUtil;
import com.zego.gl.GLMediaOESImpl;
import com.zego.gl.GLProducerThread;
import com.zego.gl.GlUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("all")
public class KiwiCamera {

    private static final String TAG = "KiwiCamera";
    /**
     * Selects the front-facing camera in openCamera; nothing in this class changes it, so the
     * front camera is always tried first.
     */
    private boolean mFront = true;
    /**
     * Output size after rotation: a 1280x720 preview with an image rotation of 90 is stored here
     * as 720x1280, and both the output texture and the native call use this size.
     */
    public int mCameraWidth = 0;
    public int mCameraHeight = 0;
    private int mPreferWidth, mPreferHeight;
    /**
     * Opaque handle that is passed back unchanged to every native frame call.
     */
    private long mNativePtr;
    /**
     * Requested rate in frames per second; setupCameraParams overwrites it with the rate the
     * camera actually reports.
     */
    private int mFrameRate = 30;
    /**
     * The input id is the OES texture the camera writes into; the output id is the RGBA texture
     * that is drawn into and sent to native code.
     */
    private int mInputTextureId, mOutTextureId;
    private int mImageRotation;
    private Surface mCameraSurface = null;
    private Camera mCamera;
    private Camera.CameraInfo mCamInfo;
    private GLProducerThread mCameraThread;
    private SurfaceTexture mInputSurfaceTexture;
    /**
     * Reused for every frame and only touched inside tasks posted to the GL thread.
     */
    private float[] mTransformMatrix = new float[16];
    private KiwiDebug mKiwiDebug;

    public KiwiCamera(long nativePtr) {
        mNativePtr = nativePtr;
    }

    protected GLMediaOESImpl mGLMediaOESImpl;

    private void doStartCamera() {
        ZALog.i(TAG, "mCameraThread doStartCamera, " + (mCameraThread == null || !mCameraThread.isRunning()));

        // A second start while the thread is running creates nothing new, although start has
        // already overwritten the preferred size.
        if (mCameraThread == null || !mCameraThread.isRunning()) {
            mCameraThread = new GLProducerThread();
            // start always sets mCameraSurface to null just before calling this.
            mCameraThread.initGL(mCameraSurface, null);
            mCameraThread.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    ZALog.i(TAG, "mCameraThread camera start");

                    // Texture creation must run inside this posted task because GL calls need the
                    // thread's current context.
                    mInputTextureId = GlUtil.createOESTextureObject();
                    mInputSurfaceTexture = new SurfaceTexture(mInputTextureId);
                    // The callback only records the time and posts work to the GL thread, because
                    // all texture access must happen there.
                    mInputSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            mLastFrameTime = System.currentTimeMillis();
                            onCameraFrame(surfaceTexture);
                        }
                    });

                    // The output texture and converter exist only when the camera opened;
                    // otherwise mGLMediaOESImpl stays null.
                    if (initCamera(mPreferWidth, mPreferHeight, mInputSurfaceTexture)) {
                        // Allocated at the rotated size, so the converter renders portrait frames
                        // upright into it.
                        mOutTextureId = GlUtil.createImageTexture(null, mCameraWidth, mCameraHeight, GLES30.GL_RGBA);
                        mGLMediaOESImpl = new GLMediaOESImpl(null,mInputTextureId, mCameraWidth, mCameraHeight, mOutTextureId, mCameraWidth, mCameraHeight, GLMediaOESImpl.FitType.centerFill);
                        mGLMediaOESImpl.initGL();
                    }
                }
            });
            mCameraThread.start();
            // Seeding the time here keeps the first watchdog check, at delay 0, from firing before
            // any frame could arrive.
            mLastFrameTime = System.currentTimeMillis();
            // Watchdog: if no frame arrived for a while, force a texture update on the GL thread
            mKiwiCameraCheckTimer = new Timer();
            mKiwiCameraCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ZALog.i(TAG, "check camera frame");
                    // With a 2 s period and a 3 s threshold, a stall is noticed between 3 and 5 s
                    // after the last frame.
                    if (System.currentTimeMillis() - mLastFrameTime > 3 * 1000) {
                        ZALog.i(TAG, "check camera frame not update more then 3000ms");
                        mCameraThread.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // This only latches the newest camera buffer into the OES
                                    // texture; it neither draws nor notifies native code, and
                                    // errors are swallowed.
                                    mInputSurfaceTexture.updateTexImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }, 0, 2 * 1000);
        }
    }

    /**
     * Maps display rotation to a signed degree offset: ROTATION_0 to 0, 90 to -90, 180 to 180, 270
     * to 90. Returns 0 without a context.
     */
    private int getDisplayRotation() {
        Context context = ZegoAvatarUtil.getContext();
        if (context == null)
            return Surface.ROTATION_0;

        int result = 0;
        int display_rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // There is no default branch, so an unexpected rotation value leaves the result at 0.
        switch (display_rotation) {
            case Surface.ROTATION_0:
                result = 0;
                break;
            case Surface.ROTATION_90:
                result = -90;
                break;
            case Surface.ROTATION_180:
                result = 180;
                break;
            case Surface.ROTATION_270:
                result = 90;
                break;
        }

        return result;
    }

    private boolean initCamera(int prefer_width, int prefer_height, SurfaceTexture surfaceTexture) {
        Log.i(TAG, "board: " + Build.BOARD);
        Log.i(TAG, "device: " + Build.DEVICE);
        Log.i(TAG, "manufacturer: " + Build.MANUFACTURER);
        Log.i(TAG, "brand: " + Build.BRAND);
        Log.i(TAG, "model: " + Build.MODEL);
        Log.i(TAG, "product: " + Build.PRODUCT);
        Log.i(TAG, "sdk: " + Build.VERSION.SDK_INT);

        // openCamera also returns false when a camera is already held, which is then reported here
        // as error -30.
        if (openCamera()) {
            setupCameraParams(prefer_width, prefer_height);
            try {
                // A failure here is reported as -31, but preview is still started and true is
                // returned.
                mCamera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                ZegoAvatarService.onError(-31, "Camera.setPreviewTexture error :" + e.toString());
            }
            mCamera.startPreview();
            return true;
        } else {
            ZALog.e(TAG, "未检测到摄像头");
            ZegoAvatarService.onError(-30, "未检测到摄像头");
            return false;
        }
    }

    private void onCameraFrame(SurfaceTexture surfaceTexture) {
        mCameraThread.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Must run on the GL thread that owns the OES texture; if it throws, the frame
                    // is skipped before anything is drawn or sent.
                    surfaceTexture.updateTexImage();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // The SurfaceTexture matrix maps texture coordinates for the current buffer, so it
                // is fetched fresh for every frame.
                surfaceTexture.getTransformMatrix(mTransformMatrix);
                mGLMediaOESImpl.setTexMatrix(mTransformMatrix);
                mGLMediaOESImpl.setViewport(mCameraWidth, mCameraHeight);
                mGLMediaOESImpl.drawFrame();
                // Blocks until drawing has completed, so native code receives a fully written
                // texture.
                GLES30.glFinish();

                // The int result of the native call is ignored.
                nativeOnFrameByTexture(mNativePtr, mOutTextureId, mCameraWidth, mCameraHeight);
            }
        });

    }

    /**
     * Takes the first camera with the wanted facing; if opening it throws, it reports -33 and
     * stops searching. It then falls back to Camera.open(), reporting -34 if that also yields
     * nothing. On the fallback path mCamInfo still holds the info last queried in the loop, and
     * setupCameraParams reads that info.
     */
    private boolean openCamera() {
        int i, mNumberOfCameras;
        int defaultCameraId;
        int facing = mFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

        if (mCamera != null) {
            return false;
        }

        mCamInfo = new Camera.CameraInfo();
        mNumberOfCameras = Camera.getNumberOfCameras();
        defaultCameraId = -1;
        for (i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, mCamInfo);
            if (mCamInfo.facing == facing) {
                defaultCameraId = i;
                try {
                    mCamera = Camera.open(defaultCameraId);
                } catch (RuntimeException e) {
                    mCamera = null;
                    ZegoAvatarService.onError(-33, "Camera.open(i) error i = " + defaultCameraId + " reason:" + e.toString());
                }
                // Breaks after the first matching id whether or not opening succeeded, so later
                // cameras with the same facing are never tried.
                break;
            }
        }

        if (mCamera == null) {
            Log.i(TAG, "[WARNING] no camera found, try default\n");
            try {
                mCamera = Camera.open();
            } catch (Exception e) {
                ZALog.e(TAG, "open camera failed");
                ZALog.e(TAG, e.toString());
            }


            if (mCamera == null) {
                Log.i(TAG, "[ERROR] no camera found\n");
                ZegoAvatarService.onError(-34, "Camera.open() error  ");
                return false;
            }
        }

        return true;
    }

    /**
     * Sets display orientation, preview size, fps range and focus mode, then applies them in one
     * setParameters call. Front rotation is orientation + display − 180 with no modulo; for
     * example, 270 with ROTATION_90 (−90) gives 0. Back rotation is (orientation − display + 360)
     * % 360; for example, 90 with ROTATION_90 gives (90 + 90 + 360) % 360 = 180.
     */
    private int setupCameraParams(int prefer_width, int prefer_height) {
        int display_rotation;

        display_rotation = getDisplayRotation();
        if (mCamInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mImageRotation = (mCamInfo.orientation + display_rotation - 180);
        } else {
            mImageRotation = (mCamInfo.orientation - display_rotation + 360) % 360;
        }

        mCamera.setDisplayOrientation(mImageRotation);
        Log.d(TAG, "ImageRotation:" + mImageRotation);
        Camera.Parameters params = mCamera.getParameters();

        Camera.Size cameraSize = CameraUtil.getOptimalPreviewSize(params.getSupportedPreviewSizes(), prefer_width, prefer_height);

        mCameraWidth = cameraSize.width;
        mCameraHeight = cameraSize.height;
        // Rotations such as 90, −90 or 270 swap width and height; 0 and 180 keep the sensor's
        // order.
        if (mImageRotation % 180 != 0) {
            mCameraWidth = cameraSize.height;
            mCameraHeight = cameraSize.width;
        }

        Log.d(TAG, "camera width:" + cameraSize.width + " height:" + cameraSize.height);
        // The preview is set in sensor order (unswapped), unlike mCameraWidth and mCameraHeight.
        params.setPreviewSize(cameraSize.width, cameraSize.height);

        for (int[] fps : params.getSupportedPreviewFpsRange()) {
            // Only a fixed range equal to mFrameRate × 1000 (30000 for 30 fps) is accepted;
            // otherwise the device's default range stays.
            if (fps[0] == fps[1] && fps[0] == mFrameRate * 1000) {
                params.setPreviewFpsRange(fps[0], fps[1]);
                break;
            }
        }
        int[] previewFpsRange = new int[2];
        params.getPreviewFpsRange(previewFpsRange);
        // Reads back the range from params: a fixed range gives its own rate, while a variable one
        // gives half its maximum, so [15000, 30000] yields 15.
        if (previewFpsRange[0] == previewFpsRange[1])
            mFrameRate = previewFpsRange[0] / 1000;
        else
            mFrameRate = previewFpsRange[1] / 2 / 1000;

        Log.d(TAG, "camera real frame rate:" + mFrameRate);

        boolean focus_ok = false;
        // Only continuous-video focus is accepted; any other mode is skipped.
        for (String focus_mode : params.getSupportedFocusModes()) {
            if (focus_mode.compareTo(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) != 0)
                continue;
            try {
                params.setFocusMode(focus_mode);
            } catch (Exception e) {
                Log.i(TAG, "[WARNING] vcap: set focus mode error (stack trace followed)!!!\n");
                e.printStackTrace();
                continue;
            }
            focus_ok = true;
            break;
        }
        if (!focus_ok) {
            Log.i(TAG, "[WARNING] vcap: focus mode left unset !!\n");
        }

        try {
            // A rejected parameter set is only logged, leaving the camera on its previous
            // settings.
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.i(TAG, "vcap: set camera parameters error with exception\n");
            e.printStackTrace();
        }

        // Always returns 0, and initCamera ignores the value.
        return 0;
    }

    /**
     * Written from the frame-callback path and read by the watchdog timer thread.
     */
    private long mLastFrameTime;
    Timer mKiwiCameraCheckTimer;
    public void start(int width, int height) {

        ZALog.i(TAG, "camera start");

        mPreferWidth = width;
        mPreferHeight = height;
        // Always cleared, so the GL thread in doStartCamera is initialised with a null surface.
        mCameraSurface = null;
        doStartCamera();
    }

    /**
     * Teardown runs as a GL-thread task: delete the textures, destroy the converter, release the
     * camera and SurfaceTexture, then end the thread. join returns only after that task has ended
     * the thread, and the watchdog timer is cancelled afterwards.
     */
    public void stop() {

        ZALog.i(TAG, "camera stop");

        try {
            mCameraThread.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    ZALog.i(TAG, "do camera stop");

                    // The input texture is deleted even when the camera never opened.
                    GlUtil.deleteBuffer(mInputTextureId);

                    // The output texture and converter are created only after the camera opened,
                    // so they are torn down only in this branch.
                    if (mCamera != null) {
                        GlUtil.deleteBuffer(mOutTextureId);
                        mGLMediaOESImpl.destroy();
                        mCamera.setPreviewCallback(null);
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                    mInputSurfaceTexture.release();
                    mCameraThread.stopThread();
                }
            });
            mCameraThread.join();
            mKiwiCameraCheckTimer.cancel();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    static native void nativeOnFrameByYUV(long nativePtr, int width, int height, ByteBuffer buffer, int rowBytes, boolean useAI);

    static native void nativeOnFrameByRGBA(long nativePtr, int width, int height, ByteBuffer buffer, int rowBytes);

    /**
     * Static, so KiwiFakeCamera can also call these natives with its own native pointer.
     */
    static native int nativeOnFrameByTexture(long nativePtr, int id, int width, int height);
}
