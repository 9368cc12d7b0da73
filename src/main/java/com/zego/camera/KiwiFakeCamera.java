/*
 * Feeds native code still images in place of a live camera. A timer sends two asset JPEGs,
 * alternating, as RGBA frames about every 33 ms through KiwiCamera.nativeOnFrameByRGBA. start
 * cancels any running timer before scheduling a new one, so repeated starts keep a single feed,
 * and stop cancels it. start ignores its width and height; each frame carries the decoded image's
 * own size.
 */
package com.zego.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zego.core.ZALog;
import com.zego.core.ZegoAvatarUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("all")
public class KiwiFakeCamera {

    private static final String TAG = "KiwiCamera";
    private long mNativePtr;
    private int mFakeImgCount = 0;
    /**
     * Filled lazily on the first frame and then kept for the object's lifetime, so each asset is
     * decoded only once.
     */
    private ArrayList<Bitmap> bitmaps;
    /**
     * A java.util.Timer runs its tasks one at a time on a single thread, so mBuffer and the size
     * fields are never written by two frames at once.
     */
    private Timer mKiwiCameraCheckTimer;

    public KiwiFakeCamera(long nativePtr) {
        mNativePtr = nativePtr;
        bitmaps = new ArrayList<>();
    }

    private int mImageWidth, mImageHeight;
    private ByteBuffer mBuffer = null;

    /**
     * Images load on first use. The index advances before reading, so with two images the order is
     * imgs/2.jpg, imgs/1.jpg, and so on. The direct buffer is reused while the bitmap fits, and it
     * is rewound so each copy starts at position 0.
     */
    private ByteBuffer getFakeImage() {
        if (bitmaps.isEmpty()) {
           initBitmaps();
        }

        mFakeImgCount = (mFakeImgCount + 1) % bitmaps.size();
        Bitmap bitmap = bitmaps.get(mFakeImgCount);
        mImageWidth = bitmap.getWidth();
        mImageHeight = bitmap.getHeight();

        // The required size is rowBytes × height; for example, a 640-pixel-wide ARGB_8888 image
        // has rowBytes 2560, so 480 rows need 1,228,800 bytes.
        if (mBuffer == null || mBuffer.capacity() < bitmap.getRowBytes() * bitmap.getHeight()) {
            mBuffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());
        }
        ((Buffer) mBuffer).rewind();
        bitmap.copyPixelsToBuffer(mBuffer);
        return mBuffer;
    }

    private void initBitmaps() {
        try {
            InputStream in = ZegoAvatarUtil.getContext().getAssets().open("imgs/1.jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            bitmaps.add(bitmap);
            InputStream in2 = ZegoAvatarUtil.getContext().getAssets().open("imgs/2.jpg");
            Bitmap bitmap2 = BitmapFactory.decodeStream(in2);
            in2.close();
            bitmaps.add(bitmap2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void start(int width, int height) {

        ZALog.i(TAG, "camera start");

        if (mKiwiCameraCheckTimer != null) {
            mKiwiCameraCheckTimer.cancel();
            mKiwiCameraCheckTimer = null;
        }

        mKiwiCameraCheckTimer = new Timer();
        // Delay 0 and period 33 ms give roughly 30 frames per second, with the first frame sent
        // immediately.
        mKiwiCameraCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The image is taken first, so the size passed is its own.
                ByteBuffer buffer = getFakeImage();
                KiwiCamera.nativeOnFrameByRGBA(mNativePtr, mImageWidth, mImageHeight, buffer, 0);
            }
        }, 0, 33);
    }

    public void stop() {

        ZALog.i(TAG, "camera stop");

        if (mKiwiCameraCheckTimer != null) {
            mKiwiCameraCheckTimer.cancel();
            mKiwiCameraCheckTimer = null;
        }
    }
}
