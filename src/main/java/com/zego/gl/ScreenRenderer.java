/*
 * Draws a single GL texture into the current framebuffer through a FullFrameRect built with the
 * chosen shader program type. The texture id and output size are held as state, and
 * setInputTexture swaps the source for later draws. After destroy releases the program, every draw
 * overload returns without drawing.
 */
package com.zego.gl;

import android.opengl.GLES20;

public class ScreenRenderer {

    private static String TAG = ":RenderScreenFilter";

    private int inputTextureID;

    private int outWidth;
    private int outHeight;

    private final FullFrameRect preFrameRect;

    /**
     * Set once by destroy and checked first by each draw, so no GL call uses the released program.
     */
    private boolean mDestroyed = false;
    /**
     * 画面显示滤镜
     *
     *
     * @param inputTexture 输入数据
     * @param outWidth 输出数据宽度
     * @param outHeight 输出数据高度
     */
    public ScreenRenderer(int inputTexture, int outWidth, int outHeight, Texture2dProgram.ProgramType programType) {
        inputTextureID = inputTexture;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        preFrameRect = new FullFrameRect(new Texture2dProgram(programType));
    }

    public void destroy() {
        mDestroyed = true;
        if (preFrameRect != null) {
            preFrameRect.release(true);
        }
    }

    /**
     * Both branches stretch the texture over the full outWidth x outHeight viewport, ignoring the
     * input's aspect ratio.
     */
    public void draw(boolean isMirror) {
        if (mDestroyed) {
            return;
        }
        if (isMirror) {
            GLES20.glViewport(0, 0, outWidth, outHeight);
            // Flip the texture vertically
            preFrameRect.drawFrame(inputTextureID, new float[]{
                    1, 0, 0, 0,
                    0, -1, 0, 0,
                    0, 0, 1, 0,
                    0, 0, 0, 1,
            });
        } else {
            GLES20.glViewport(0, 0, outWidth, outHeight);
            preFrameRect.drawFrame(inputTextureID);
        }
    }

    /**
     * Only stored; the new id is used from the next draw call.
     */
    public void setInputTexture(int textureId) {
        this.inputTextureID = textureId;
    }

    public void draw() {
        if (mDestroyed) {
            return;
        }
        GLES20.glViewport(0, 0, outWidth, outHeight);
        preFrameRect.drawFrame(inputTextureID);
    }

    public void draw(int inputWidth, int inputHeight, boolean isMirror) {
        if (mDestroyed) {
            return;
        }
        // Fit the input into the output, keeping its aspect ratio and centering it
        float scale = Math.min(outWidth * 1.f / inputWidth, outHeight * 1.f / inputHeight);
        // For a 1280x720 output and a 640x480 input, scale is min(2, 1.5) = 1.5, which gives a
        // 960x720 viewport at x = 160, y = 0.
        GLES20.glViewport((int)((outWidth - inputWidth * scale)/2), (int)((outHeight - inputHeight * scale)/2), (int)(inputWidth * scale), (int)(inputHeight * scale));
        preFrameRect.drawFrame(inputTextureID, new float[]{
                1, 0, 0, 0,
                0, -1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1,
        });
    }
}
