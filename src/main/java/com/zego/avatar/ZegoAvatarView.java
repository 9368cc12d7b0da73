package com.zego.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zego.avatar.bean.ZegoRecordConfig;
import com.zego.core.AvatarViewFactory;
import com.zego.core.ICharacterCallback;
import com.zego.core.IRenderView;
import com.zego.core.emulator.ZegoEmulatorUtil;

import java.nio.ByteBuffer;

/**
 * Hosts a render view from AvatarViewFactory inside a FrameLayout, chosen by whether the device is
 * an emulator. Character, recording, pause and FPS calls are forwarded to that render view. The
 * view stays hidden until a character is set and is hidden again when it is removed.
 * setCameraImage draws camera frames into a separate ImageView that is laid over it at one third
 * of the frame size.
 */
public class ZegoAvatarView extends FrameLayout {
    private static final String TAG = "VirtualmeView";
    private IRenderView mRenderView;
    private IRenderView mUnityRenderView;
    private IRenderView mCocosRenderView;

    public ZegoAvatarView(Context context) {
        super(context);
        init();
    }

    public ZegoAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZegoAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ZegoAvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The render view is created hidden and resumed immediately, so it is running before any
     * character is attached.
     */
    private void init() {
        // emulators get render view type 2, devices type 1
        if (ZegoEmulatorUtil.getSingleInstance().isEmulator(getContext())) {
            mRenderView = AvatarViewFactory.createView(AvatarViewFactory.EMULATOR_TYPE, getContext());
        } else {
            mRenderView = AvatarViewFactory.createView(AvatarViewFactory.UNITY_TYPE, getContext());
        }
        mRenderView.init("");
        mRenderView.getView().setVisibility(GONE);
        addView(mRenderView.getView());
        mRenderView.resume();
    }

    /**
     * 设置形象
     */
    public void setCharacter(ZegoCharacter character) {
        setCharacter(character, null);
    }

    /**
     * Makes the render view visible after handing over the character; removeCharacter hides it
     * again.
     */
    public void setCharacter(ZegoCharacter character, ICharacterCallback callback) {
        if (mRenderView != null) {
            mRenderView.setCharacter(character, callback);
        }
        mRenderView.getView().setVisibility(VISIBLE);
    }

    public ZegoCharacter removeCharacter() {
        ZegoCharacter character = mRenderView.removeCharacter();
        mRenderView.getView().setVisibility(GONE);
        return character;
    }

    public int getFPS() {
        return mRenderView.getFPS();
    }

    public void pause() {
        if (mRenderView != null) {
            mRenderView.pause();
        }
    }

    public void resume() {
        if (mRenderView != null) {
            mRenderView.resume();
        }
    }

    public boolean startRecord(ZegoRecordConfig config, OnRecordStartCallback callback) {
        return mRenderView.startRecord(config, callback);
    }

    public void stopRecord(OnRecordStopCallback callback) {
        mRenderView.stopRecord(callback);
    }

    public void pauseRecord() {
        mRenderView.pauseRecord();
    }

    public void resumeRecord() {
        mRenderView.resumeRecord();
    }


    /**
     * The result is sized to this view and uses the capture's pixel config. The view tree is drawn
     * first, then the rendered capture is painted on top at (0,0), so the render covers the same
     * area of any overlay such as the camera ImageView.
     */
    public Bitmap captureScreenshot() {
        Bitmap unityBitmap = mRenderView.capture();
        Bitmap newBitmap = Bitmap.createBitmap(getWidth(), getHeight(), unityBitmap.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        draw(canvas);
        if (newBitmap != null) {
            canvas.drawBitmap(unityBitmap, 0, 0, null);
            return newBitmap;
        }
        return unityBitmap;
    }

    /**
     * State for the camera overlay, rebuilt only when the frame size changes; 0x0 forces a build
     * on the first frame.
     */
    private int mKiwiWidth = 0;
    private int mKiwiHeight = 0;
    private ImageView mKiwiImageView = null;
    private Bitmap mKiwiBitmap = null;

    //设置摄像头
    public void setCameraImage(byte[] buffer, int width, int height) {
        // The work is posted to the UI thread because views are touched. The buffer is read only
        // when the runnable runs, so it must not be reused before then.
        post(new Runnable() {
            @Override
            public void run() {

                if ((mKiwiHeight != height || mKiwiWidth != width)) {
                    if (mKiwiImageView != null) {
                        removeView(mKiwiImageView);
                    }
                    mKiwiImageView = new ImageView(getContext());
                    // The overlay is one third of the frame in each dimension; a 1280x720 frame
                    // gives a 426x240 ImageView.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width / 3, height / 3);
                    addView(mKiwiImageView, params);
                    params.leftMargin = 0;
                    params.topMargin = 0;
                    if (mKiwiBitmap != null) {
                        mKiwiBitmap.recycle();
                    }
                    // The old bitmap is recycled first, so only one frame-sized bitmap is kept.
                    mKiwiBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    mKiwiHeight = height;
                    mKiwiWidth = width;
                }
                // For ARGB_8888 the buffer must hold width*height*4 bytes, for example 3,686,400
                // for 1280x720; copyPixelsFromBuffer throws if it holds fewer.
                mKiwiBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
                mKiwiImageView.setImageBitmap(mKiwiBitmap);

            }
        });
    }
}
