/*
 * Gives a shared Unity player one numbered display backed by this view's TextureView surface, and
 * moves a native avatar character into and out of that display. A character is entered only when
 * it is set, a display index is held, the surface exists and Unity has confirmed the surface.
 * setCharacter and the Unity surface-ready callback both try to enter, and removal or surface
 * destruction exits. The three surface callbacks take turns through a one-permit semaphore that is
 * released inside Unity's completion callbacks. While recording, each new texture frame is
 * composited and passed to a recorder, and engine audio goes to the same recorder.
 */
package com.zego.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.zego.avatar.AudioDataDelegate;
import com.zego.avatar.IDataCallback;
import com.zego.avatar.OnRecordStartCallback;
import com.zego.avatar.OnRecordStopCallback;
import com.zego.avatar.ZegoAvatarErrorCode;
import com.zego.avatar.ZegoAvatarService;
import com.zego.avatar.ZegoCharacter;
import com.zego.avatar.bean.ZegoRecordConfig;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class AvatarUnityView extends FrameLayout implements IRenderView, IDataCallback, TextureView.SurfaceTextureListener {
    /**
     * init rewrites this to include the hash code, so log lines from several views can be told
     * apart.
     */
    private String TAG = AvatarUnityView.class.getSimpleName();

    /**
     * Handle returned by nativeCreate in init and passed first to every native call. It stays 0
     * until init runs, and finalize skips nativeDestroy while it is 0.
     */
    private long mNativePtr;

    private TextureView mTextureView;
    /**
     * The surface Unity renders this view's display to, released once Unity has dropped it.
     */
    private Surface mSurface;
    /**
     * Slot from DisplayIndexAllocator, with -1 meaning none is held. It is set when the surface
     * appears and recycled and reset when the surface is destroyed.
     */
    private int mDisplayIndex = -1;
    private boolean mAvatarSurfaceAvailable = false;
    /**
     * Set only from Unity's displayChanged completion, once the render thread has adopted the new
     * surface.
     */
    private boolean mUnityAvatarSurfaceReady = false;
    /**
     * Last reported surface size, passed to nativeCharacterEnter and to every displayChanged call.
     */
    private int mAvatarSurfaceWidth = -1;
    private int mAvatarSurfaceHeight = -1;
    private ZegoCharacter mZegoCharacter;
    /**
     * Its onShow fires from the secondFrame handling in callByNative.
     */
    private ICharacterCallback mCharacterCallback;

    /**
     * 记录当前是否已经进入形象（已调用nativeCharacterEnter）
     */
    private boolean mEntered = false;
    /**
     * 记录当前是否处于resume状态
     */
    private boolean mResumed = false;
    /**
     * 是否开启录制功能
     */
    private boolean mCapture = false;
    /**
     * 当前录制器
     */
    private IRecorder mAvatarRecorder;
    /**
     * 形象录制推流bitmap
     */
    private Bitmap mBitmap;
    /**
     * 是否开始录制声音
     */
    private boolean recordAudio;

    /**
     * 换形象时间点打印，用于检测形象load 耗时
     */
    private long mStartTime = 0;

    /**
     * onSurfaceTextureAvailable、onSurfaceTextureDestroyed、onSurfaceTextureSizeChanged三者均会影响到displayChanged且三者相互影响，防止调用顺序紊乱，需要同步
     */
    final Semaphore mSurfaceSemaphore = new Semaphore(1);

    /**
     * AvatarViewFactory calls this one-argument constructor by reflection. init must run before
     * setCharacter or recording, because mTextureView is created there.
     */
    public AvatarUnityView(@NonNull Context context) {
        super(context);
    }

    public AvatarUnityView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        ZALog.i(TAG, "AvatarUnityView constructure");
    }

    public AvatarUnityView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ZALog.i(TAG, "AvatarUnityView constructure");
    }

    public AvatarUnityView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ZALog.i(TAG, "AvatarUnityView constructure");
    }

    /**
     * Builds the native object from the view's context and the JSON passed to init. The handle it
     * returns is stored in mNativePtr.
     */
    private native long nativeCreate(Object context, String config);

    private native void nativeDestroy(long ptr);

    private native void nativeCharacterEnter(long ptr, long characterPtr, int displayIndex, int width, int height);

    private native void nativeCharacterEnter(long ptr, long characterPtr, int width, int height);

    private native void nativeCharacterExit(long ptr, long characterPtr);

    private native void nativeCharacterExit(long ptr, long characterPtr, int displayIndex);

    private native void nativePause(long ptr, long characterPtr);

    private native void nativeResume(long ptr, long characterPtr);

    private native void nativeDisplaySizeChanged(long ptr, long characterPtr, int displayIndex, int width, int height);

    /**
     * The native object init created is freed when the garbage collector finalizes this view.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mNativePtr != 0) {
            nativeDestroy(mNativePtr);
        }
        super.finalize();
    }

    @Override
    public void init(String json) {
        TAG = AvatarUnityView.class.getSimpleName() + "(" + AvatarUnityView.this.hashCode() + ")";
        // These checks run before nativeCreate, the first native call this view makes.
        ZegoAvatarService.checkLoadedLibrary();
        UnityPlayerManager.getInstance().checkFirstActivity(getContext());

        ZALog.i(TAG, "AvatarUnityView init");

        mNativePtr = nativeCreate(getContext(), json);

        // This view is the texture's listener, so the TextureView's surface lifecycle drives
        // display allocation, Unity surface swaps and entering.
        mTextureView = new TextureView(getContext().getApplicationContext());
        mTextureView.setSurfaceTextureListener(this);

        // TextureView不透明度设为false，渲染内容之外保持透明
        mTextureView.setOpaque(false);
        addView(mTextureView);
        // 自身背景透明
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * All four must hold; because the index must be above 0, both -1 and 0 fail.
     */
    private boolean avatarAvailable() {
        return mDisplayIndex > 0 && mAvatarSurfaceAvailable && mUnityAvatarSurfaceReady && mZegoCharacter != null;
    }

    /**
     * mEntered makes this safe to call repeatedly. Whichever of setCharacter or the Unity ready
     * callback completes last does the enter. For example, if a character is set before the
     * surface exists, this call does nothing and the later ready callback enters.
     */
    private void checkToEnter() {
        ZALog.i(TAG, "checkToEnter, index:" + mDisplayIndex + " mAvatarSurfaceWidth:" + mAvatarSurfaceWidth + " mAvatarSurfaceHeight:" + mAvatarSurfaceHeight + " mUnityAvatarSurfaceReady:" + mUnityAvatarSurfaceReady + " mAvatarSurfaceAvailable:" + mAvatarSurfaceAvailable);
        if(avatarAvailable() && !mEntered) {
            nativeCharacterEnter(mNativePtr, mZegoCharacter.getNativePtr(), mDisplayIndex, mAvatarSurfaceWidth, mAvatarSurfaceHeight);
            mEntered = true;
        }
    }

    /**
     * Exits only while everything is still available, so callers must run this before clearing the
     * flags, index or character it checks.
     */
    private void checkToExit() {
        ZALog.i(TAG, "checkToExit, index:" + mDisplayIndex + " mAvatarSurfaceWidth:" + mAvatarSurfaceWidth + " mAvatarSurfaceHeight:" + mAvatarSurfaceHeight + " mUnityAvatarSurfaceReady:" + mUnityAvatarSurfaceReady + " mAvatarSurfaceAvailable:" + mAvatarSurfaceAvailable);
        if (avatarAvailable() && mEntered){
            //在调用nativeCharacterExit之前，先隐藏渲染画面
            mTextureView.setAlpha(0.f);
            invalidate();
            nativeCharacterExit(mNativePtr, mZegoCharacter.getNativePtr(), mDisplayIndex);
            mEntered = false;
            ZALog.i(TAG, "checkToExit end:" + mDisplayIndex);
        }
    }

    @Keep
    public void callByNative(String event, String detail) {
        if("secondFrame".equals(event)) {
            // The alpha below 0.1 test shows only a view that setCharacter or checkToExit hid.
            // This means onShow fires once per hide, not on every secondFrame.
            this.post(() -> {
                // 仅在形象仍存在、已进入且画面处于隐藏状态时才显示
                if(mZegoCharacter != null && mEntered && mTextureView.getAlpha() < 0.1) {
                    ZALog.i(TAG, "secondFrame, set mTextureView alpha 1");
                    mTextureView.setAlpha(1.f);
                    invalidate();
                    if (mCharacterCallback != null){
                        mCharacterCallback.onShow();
                    }
                }
                // 无论是否可用，都进行一次耗时计算
                ZALog.i(TAG, "avatar loading time:" + (System.currentTimeMillis() - mStartTime));
            });
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        ZALog.i(TAG, "ZegoCharacter onSurfaceTextureAvailable: width:" + width + " height:" + height + " surface:" + surface);

        // These flags are set before allocation. If allocation fails, avatarAvailable still fails
        // on the -1 index.
        mAvatarSurfaceAvailable = true;
        mAvatarSurfaceWidth = width;
        mAvatarSurfaceHeight = height;

        mDisplayIndex = DisplayIndexAllocator.sInstance.allocate();
        if(mDisplayIndex == -1) {
            ZALog.e(TAG, "DisplayIndexAllocator error, mDisplayIndex:" + mDisplayIndex);
            return;
        }

        try {
            ZALog.i(TAG, "mSurfaceSemaphore onSurfaceTextureAvailable acquire");
            // The permit is held until Unity's callback below. A size change or destroy arriving
            // before Unity has adopted this surface waits here.
            mSurfaceSemaphore.acquire();
        } catch (InterruptedException e) {
            ZALog.e(TAG, "onSurfaceTextureAvailable mSurfaceSemaphore.acquire:" + e.getStackTrace());
            return;
        }

        ZALog.i(TAG, "UpdateUnitySurface updateDisplayInternal, onSurfaceTextureAvailable index:" + mDisplayIndex);
        // This view owns the Surface wrapper and releases it on a size change or on destroy.
        mSurface = new Surface(surface);
        UnityPlayerManager.getInstance().getUnityPlayer().displayChanged(mDisplayIndex, mSurface, width, height,(surf)->{
            // 此处渲染线程已经完成新的displayChange
            ZALog.i(TAG, "displayChanged onReady：" + mAvatarSurfaceAvailable);
            // Ready is set before checkToEnter, which needs it, and the permit is freed only after
            // the enter attempt.
            mUnityAvatarSurfaceReady = true;
            ZALog.i(TAG, "onSurfaceTextureAvailable checkToEnter :" + mDisplayIndex);
            checkToEnter();
            mSurfaceSemaphore.release();
            ZALog.i(TAG, "mSurfaceSemaphore onSurfaceTextureAvailable release");
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        ZALog.i(TAG, "ZegoCharacter onSurfaceTextureSizeChanged: width:" + width + " height:" + height + " surface:" + surface);

        // Without an index, Unity never received a surface, so there is nothing to resize.
        if(mDisplayIndex == -1) {
            ZALog.e(TAG, "onSurfaceTextureSizeChanged error, mDisplayIndex:" + mDisplayIndex);
            return;
        }

        try {
            ZALog.i(TAG, "mSurfaceSemaphore onSurfaceTextureSizeChanged acquire");
            mSurfaceSemaphore.acquire();
        } catch (InterruptedException e) {
            ZALog.e(TAG, "onSurfaceTextureSizeChanged mSurfaceSemaphore.acquire:" + e.getStackTrace());
            return;
        }

        mAvatarSurfaceWidth = width;
        mAvatarSurfaceHeight = height;

        //暂停unity引擎渲染，surface切换完成之后再恢复渲染
        ZALog.i(TAG, "westDebug nativePause:" + mDisplayIndex);
        // Rendering pauses for the swap, and the inner callback resumes it once the new surface is
        // in place.
        if (mZegoCharacter != null) {
            nativePause(mNativePtr, mZegoCharacter.getNativePtr());
        }
        ZALog.i(TAG, "UpdateUnitySurface Sub, displayChanged to null, index:" + mDisplayIndex);
        // The swap has two steps: first detach to null, then release the old Surface only after
        // Unity has dropped it, then attach a new one. The permit is held across both steps.
        UnityPlayerManager.getInstance().getUnityPlayer().displayChanged(mDisplayIndex, null, mAvatarSurfaceWidth, mAvatarSurfaceHeight,(ret)->{
            //已切换到null surface，再设置新的surface
            if (mSurface != null) {
                mSurface.release();
            }
            mSurface = new Surface(surface);
            UnityPlayerManager.getInstance().getUnityPlayer().displayChanged(mDisplayIndex, mSurface, width, height,(run) -> {
                ZALog.i(TAG, "westDebug nativeResume:" + mDisplayIndex);
                if(mZegoCharacter != null) {
                    nativeResume(mNativePtr, mZegoCharacter.getNativePtr());
                }

                // The permit is freed only after the new surface is attached and rendering has
                // resumed.
                mSurfaceSemaphore.release();
                ZALog.i(TAG, "mSurfaceSemaphore onSurfaceTextureSizeChanged release");
            });
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        ZALog.i(TAG, "ZegoCharacter surfaceDestroyed index:" + mDisplayIndex);

        // Unity never had this texture, so TextureView may release it.
        if(mDisplayIndex == -1) {
            ZALog.e(TAG, "onSurfaceTextureSizeChanged error, mDisplayIndex:" + mDisplayIndex);
            return true;
        }

        try {
            ZALog.i(TAG, "mSurfaceSemaphore onSurfaceTextureDestroyed acquire");
            // Acquiring and releasing at once waits for any pending available or size-change
            // sequence to finish, without holding the permit during teardown.
            mSurfaceSemaphore.acquire();
            mSurfaceSemaphore.release();
        } catch (InterruptedException e) {
            ZALog.e(TAG, "onSurfaceTextureDestroyed mSurfaceSemaphore.acquire:" + e.getStackTrace());
            return false;
        }

        // 释放当前形象
        checkToExit();

        // 通知unity将surface置空
        ZALog.i(TAG, "UpdateUnitySurface Sub, displayChanged to null, index:" + mDisplayIndex);
        // The callback releases the surface and the texture Unity has let go of. Teardown
        // continues without waiting for it.
        Surface unitySurface = mSurface;
        // A local copy lets the callback release this exact Surface even if a new surface appears
        // and replaces mSurface first.
        mSurface = null;
        UnityPlayerManager.getInstance().getUnityPlayer().displayChanged(mDisplayIndex, null, mAvatarSurfaceWidth, mAvatarSurfaceHeight,(ret) -> {
            if (unitySurface != null) {
                unitySurface.release();
            }
            surface.release();
            ZALog.i(TAG, "mSurfaceSemaphore onSurfaceTextureDestroyed release");
        });

        // The index returns to the allocator at once. A later onSurfaceTextureAvailable then
        // allocates afresh.
        DisplayIndexAllocator.sInstance.recycle(mDisplayIndex);
        mDisplayIndex = -1;

        // These are cleared only after checkToExit, which needs them set in order to exit.
        mAvatarSurfaceAvailable = false;
        mUnityAvatarSurfaceReady = false;

        ZALog.i(TAG, "ZegoCharacter surfaceDestroyed end");

        // Returning false tells TextureView not to release the SurfaceTexture itself: the callback
        // above does, once Unity has dropped the display.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        // This fires once per new frame, so while recording is on, frames are captured at the
        // render rate.
        checkToCapture();
    }

    public boolean isResumed(){
        return mResumed;
    }

    /**
     * mResumed is kept for isResumed even when nothing has been entered. The native resume only
     * happens for an entered character.
     */
    @Override
    public void resume() {
        ZALog.i(TAG, "resume, mEntered:" + mEntered);
        mResumed = true;
        if (mEntered) {
            nativeResume(mNativePtr, mZegoCharacter.getNativePtr());
        }
    }

    @Override
    public void pause() {
        mResumed = false;
        ZALog.i(TAG, "pause, mEntered:" + mEntered);
        if (mEntered) {
            nativePause(mNativePtr, mZegoCharacter.getNativePtr());
        }
    }

    @Override
    @UiThread
    public synchronized void setCharacter(ZegoCharacter character) {
        ZALog.i(TAG, "setCharacter");
        // Passing the same instance again changes nothing, not even the start time or visibility.
        if (this.mZegoCharacter == character) {
            ZALog.e(TAG, "setCharacter with same character!");
            return;
        }
        // The old character is exited natively before the new one is stored, since checkToExit
        // reads mZegoCharacter.
        if (this.mZegoCharacter != null) {
            removeCharacter();
        }

        this.mZegoCharacter = character;

        // surface可能已经就绪，因此此处也尝试进入
        ZALog.i(TAG, "setCharacter checkToEnter :" + mDisplayIndex);
        checkToEnter();

        // The start time is read when secondFrame arrives, to log how long the avatar took to
        // load.
        mStartTime = System.currentTimeMillis();

        // 换形象时立即隐藏渲染画面，等待secondFrame后再显示
        mTextureView.setAlpha(0.f);
        ZALog.i(TAG, "set mTextureView alpha 0.05");
        invalidate();

    }

    @Override
    public void setCharacter(ZegoCharacter character, ICharacterCallback callback) {
        ZALog.i(TAG, "setCharacter with callback");
        // The callback is replaced even when setCharacter then returns early for the same
        // character. Calling setCharacter without a callback keeps the previous one.
        mCharacterCallback = callback;
        setCharacter(character);
    }

    @Override
    @UiThread
    public ZegoCharacter removeCharacter() {
        ZALog.i(TAG, "removeCharacter");
        if (this.mZegoCharacter == null) {
            ZALog.i(TAG, "removeCharacter mZegoCharacter is null");
            return this.mZegoCharacter;
        }
        ZALog.i(TAG, "do removeCharacter");
        checkToExit();
        ZegoCharacter character = this.mZegoCharacter;
        this.mZegoCharacter = null;
        return character;
    }

    @Override
    public int getFPS() {
        // A single read, so a concurrent removeCharacter can't null it between the check and the
        // call.
        ZegoCharacter character = this.mZegoCharacter;
        if(character == null) {
            return 0;
        }
        return character.getFPS();
    }

    @UiThread
    @Override
    public Bitmap capture() {
        //call this on  ui thread, getbitmap 会阻塞
        if (mTextureView != null) {
            // Returns null before init has created the texture view.
            return mTextureView.getBitmap();
        }
        return null;
    }

    /**
     * mBitmap is allocated on the first frame and refilled in place afterwards. Each frame, a new
     * bitmap of the same size and config is drawn with the parent's background first and the frame
     * on top. Transparent areas of the avatar therefore show the parent background in the
     * recording.
     */
    private void checkToCapture() {
        if (mCapture) {
            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(mTextureView.getBitmap());
            } else {
                mTextureView.getBitmap(mBitmap);
            }
            Bitmap bitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
            Canvas canvas = new Canvas(bitmap);
            ViewParent parent = this.getParent();
            if (parent != null) {
                // The parent is cast to View, so the view is expected to sit inside a View parent.
                View view = (View) parent;
                if (view.getBackground() != null) {
                    view.getBackground().draw(canvas);
                }
            }

            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }

            // Each frame hands the recorder a new bitmap, not the reused mBitmap.
            if (mAvatarRecorder != null) {
                mAvatarRecorder.recording(bitmap, mZegoCharacter);
            }
        }
    }

    /**
     * 根据Config中的recordMode选择当前的Recorder进行相关配置
     *
     * @param config 录制配置
     */
    @Override
    public boolean startRecord(ZegoRecordConfig config, OnRecordStartCallback callback) {
        // Frames start flowing to checkToCapture on the next texture update.
        mCapture = true;

        AvatarRecordConfigInner recordConfigInner = new AvatarRecordConfigInner(config);
        // This stays null when an existing recorder of the same mode is reused, so the parameter
        // check below gets null in that case.
        MediaCodecInfo.CodecCapabilities capabilities = null;
        // 如果当前AvatarRecorder为空或RecordMode不对，重新创建对应Mode的AvatarRecorder
        if (mAvatarRecorder == null || mAvatarRecorder.getRecordMode() != recordConfigInner.recordMode) {
            // 1: webm
            if (recordConfigInner.recordMode == 1) {
                // WEBM AvatarRecorder需要根据当前录制webm的能力给出对应的capabilities
                capabilities = AvatarRecordCapability.getCodecVp8Capabilities();
                // 没有Webm能力，改录mp4
                if (capabilities == null) {
                    // Without VP8 support, this falls back to MP4 and swaps the extension, e.g.
                    // "a/b.webm" becomes "a/b.mp4"; a name without one gets it, "a.b/c" becomes
                    // "a.b/c.mp4".
                    recordConfigInner.recordMode = 2;
                    String fileDir = recordConfigInner.getVideoPath();
                    int dot = fileDir.lastIndexOf(".");
                    recordConfigInner.setVideoPath((dot > fileDir.lastIndexOf("/") ? fileDir.substring(0, dot) : fileDir) + ".mp4");
                } else {
                    // The unsupported-audio error is reported only when a callback is given. With
                    // a null callback, WebM recording goes ahead.
                    if (recordConfigInner.recordAudio && AvatarRecordCapability.getSupportWebmAudioMimeType() == null
                            && callback != null) {
                        // 当前webM不支持音频录制
                        callback.callback(ZegoAvatarErrorCode.RecordingAudioSupportFailed.getErrorCode(), ZegoAvatarErrorCode.RecordingAudioSupportFailed.getShowMsg());
                        return false;
                    }
                    // Mode 1 gets a WebM recorder; mode 2, including the VP8 fallback, gets an MP4
                    // one below.
                    mAvatarRecorder = new AvatarRecordWebm();
                }
            }

            // 2: mp4
            if (recordConfigInner.recordMode == 2) {
                capabilities = AvatarRecordCapability.getCodecAvcCapabilities();
                mAvatarRecorder = new AvatarRecordMp4();
            }
        }

        if (recordConfigInner.recordMode == 1 || recordConfigInner.recordMode == 2) {
            // 配置Recorder写文件配置
            int width = mTextureView.getWidth();
            int height = mTextureView.getHeight();
            if (recordConfigInner.getScaleWidth() > 0) {
                width = recordConfigInner.getScaleWidth();
                // Height keeps the texture's aspect ratio. For example, a 1080x1920 texture with
                // scale width 720 gives 1920 × 720/1080 = 1280.
                height = (int) (height * ((float) recordConfigInner.getScaleWidth() / mTextureView.getWidth()));
            }
            // Both sides round down to multiples of 4, for example 1082 becomes 1080.
            recordConfigInner.width = (width / 4) * 4;
            recordConfigInner.height = (height / 4) * 4;
            recordConfigInner.frameInterval = 1;
            recordConfigInner.frameRate = 24;
            // Five bits per pixel per second, for example 720 × 1280 × 5 = 4,608,000.
            recordConfigInner.bitRate = recordConfigInner.width * recordConfigInner.height * 5;
            recordConfigInner.context = getContext();

            AvatarRecordCapability.checkSupportRecordConfigParam(capabilities, recordConfigInner);
        }

        // 开始监听声音，并开启录制相关
        if ((recordAudio = recordConfigInner.recordAudio)) {
            // The assignment inside the condition above stores the flag that sendAudioData and
            // stopRecord read.
            ZegoAvatarService.getInteractEngine().getAudioDelegate().addDataCallback(AudioDataDelegate.FLAG_AUDIO_RECORD, this);
            ZegoAvatarService.getInteractEngine().getAudioDelegate().start(AudioDataDelegate.FLAG_AUDIO_RECORD);
        }

        return mAvatarRecorder.startRecord(recordConfigInner, callback);
    }

    /**
     * 结束录制，停止AvatarRecorder，停止声音录制
     */
    @Override
    public void stopRecord(OnRecordStopCallback callback) {
        // The recorder is dropped, so the next startRecord builds a fresh one.
        mCapture = false;
        if (mAvatarRecorder != null) {
            mAvatarRecorder.stopRecord(callback);
            mAvatarRecorder = null;
        }

        // Audio listening is torn down only if startRecord turned it on.
        if (recordAudio) {
            recordAudio = false;
            ZegoAvatarService.getInteractEngine().getAudioDelegate().removeDataCallback(AudioDataDelegate.FLAG_AUDIO_RECORD);
            ZegoAvatarService.getInteractEngine().getAudioDelegate().stop(AudioDataDelegate.FLAG_AUDIO_RECORD);
        }
    }

    @Override
    public void pauseRecord() {
        if (mAvatarRecorder != null) {
            mAvatarRecorder.pauseRecord();
        }
        // Only frame capture stops here. recordAudio is unchanged, so audio data keeps being
        // forwarded to the recorder.
        mCapture = false;
    }

    @Override
    public void resumeRecord() {
        if (mAvatarRecorder != null) {
            mAvatarRecorder.resumeRecord();
        }
        mCapture = true;
    }

    @Override
    public void sendAudioLevel(float level, int channel) {
    }

    @Override
    public void sendAudioData(ByteBuffer byteBuffer, int length, int sampleRate, long timestamp) {
        // Engine audio is forwarded only while recording with audio is active.
        if (recordAudio)
            mAvatarRecorder.recording(byteBuffer, length, sampleRate, mZegoCharacter);
    }
}
