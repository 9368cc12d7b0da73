/*
 * Draws named debug images from the callback into one view-sized bitmap shown in an ImageView. The
 * image callback turns the incoming buffer into a bitmap on its calling thread, picks a position
 * from the image name, then posts the drawing to the UI thread. The composite bitmap and its
 * canvas are created once, on first use, and are kept across calls, so each new piece overwrites
 * only its own area. The three timing callbacks do nothing.
 */
package com.zego.debug;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.widget.ImageView;

import com.zego.camera.KiwiDebug;

import java.nio.ByteBuffer;

public class ZegoDebugView implements KiwiDebug.OnKiwiDebugCallback {

    /**
     * Sized to the ImageView the first time it has a non-zero size, and never resized after that.
     */
    private Bitmap mAIBitmap = null;
    private Canvas mAICanvas = null;
    private Activity mActivity;
    private ImageView mImageView;

    public ZegoDebugView(Activity activity, ImageView imageView) {
        this.mActivity = activity;
        this.mImageView = imageView;
    }

    @Override
    public void onCameraCapture(long timestamp) {
    }

    @Override
    public void onInterpreterStart(long timestamp) {
    }

    @Override
    public void onInterpreterCost(long costTime) {
    }

    /**
     * Reads width*height*channel bytes from the buffer's position, then takes three bytes per
     * pixel as red, green, blue; the & 0xff turns a signed byte such as -1 into 255.
     */
    private Bitmap createBitmap(ByteBuffer bytes, int width, int height,
                                int channel) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        byte[] rgb = new byte[width * height * channel];
        bytes.get(rgb);
        int[] rgba = new int[width * height];
        for (int i = 0; i < rgba.length; i++) {
            rgba[i] = Color.rgb(rgb[i * 3] & 0xff, rgb[i * 3 + 1] & 0xff, rgb[i * 3 + 2] & 0xff);
        }
        bmp.setPixels(rgba, 0, width, 0, 0, width, height);
        return bmp;
    }

    /**
     * The canvas is created lazily because mAIBitmap exists only after the first accepted
     * callback; bmp is recycled here, so it must not be used afterwards.
     */
    private void drawAIImage(Bitmap bmp, int left, int top) {
        if (mAICanvas == null)
            mAICanvas = new Canvas(mAIBitmap);
        mAICanvas.drawBitmap(bmp, left, top, null);
        mImageView.setImageBitmap(mAIBitmap);
        bmp.recycle();
    }

    @Override
    public void onAIImageCallback(String name, ByteBuffer bytes, int width, int height, int channel) {
        if (!KiwiDebug.sShowAIImage)
            return;
        Log.d("ZegoAvatar", String.format("drawAIImage: %s(%d, %d, %d)\n", name, width, height, channel));

        // Skips frames until the view has been laid out, because a zero-sized bitmap cannot be
        // created.
        if (mImageView.getWidth() == 0 || mImageView.getHeight() == 0)
            return;
        if (mAIBitmap == null) {
            mAIBitmap = Bitmap.createBitmap(mImageView.getWidth(), mImageView.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        Bitmap bmp = null;

        int left = 0;
        int top = 0;
        if (name.equals("Input")) {
            bmp = createBitmap(bytes, width, height, channel);
        } else if (name.equals("DetectProcessor")) {
            bmp = createBitmap(bytes, width, height, channel);
        } else if (name.equals("AngleProcessor")) {
            bmp = createBitmap(bytes, width, height, channel);
            // Right-aligns the image: in a view 480 wide, an image 112 wide starts at 368.
            left = mAIBitmap.getWidth() - width;
        } else if (name.equals("FaceCheckProcessor")) {
            bmp = createBitmap(bytes, width, height, channel);
            left = mAIBitmap.getWidth() - width;
            top = 60;   // 放在 AngleProcessor 结果下面
        } else {
            return;
        }

        if (bmp == null)
            return;
        // The lambda needs effectively final copies of these values.
        final Bitmap fBmp = bmp;
        final int fLeft = left;
        final int fTop = top;
        mActivity.runOnUiThread(() -> drawAIImage(fBmp, fLeft, fTop));
    }
}
