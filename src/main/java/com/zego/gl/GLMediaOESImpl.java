/*
 * Renders an OES texture into a 2D texture. The constructor stores the sizes and texture ids.
 * initGL builds the program, a framebuffer with the output texture attached, and the quad and
 * texture coordinates for the chosen fit. drawFrame then redraws into that framebuffer on each
 * call. destroy frees the program and the framebuffer.
 */
package com.zego.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws an external (OES) input texture into a 2D output texture through a framebuffer, fitting
 * the input size into the output size by FitType.
 */
public class GLMediaOESImpl {
    public enum FitType {
        /** stretch to the output */
        fitXY,
        /** whole input, centred, bands left empty */
        fitCenter,
        /** fill the output, centred, the input cropped */
        centerFill
    }

    private final float[] mMvpMatrix;
    private final int mInputTexture;
    private final int mInputWidth;
    private final int mInputHeight;
    private final int mOutTexture;
    private final int mOutWidth;
    private final int mOutHeight;
    private final FitType mFitType;
    private float[] mTexMatrix = GlUtil.IDENTITY_MATRIX;
    private int mViewportWidth;
    private int mViewportHeight;
    private int mFramebuffer;
    private Texture2dProgram mProgram;
    private FloatBuffer mVertices;
    private FloatBuffer mTexCoords;

    /**
     * mvpMatrix null means the identity.
     */
    public GLMediaOESImpl(float[] mvpMatrix, int inputTexture, int inputWidth, int inputHeight,
                          int outTexture, int outWidth, int outHeight, FitType fitType) {
        mMvpMatrix = mvpMatrix == null ? GlUtil.IDENTITY_MATRIX : mvpMatrix;
        mInputTexture = inputTexture;
        mInputWidth = inputWidth;
        mInputHeight = inputHeight;
        mOutTexture = outTexture;
        mOutWidth = outWidth;
        mOutHeight = outHeight;
        mFitType = fitType;
        // The viewport defaults to the output size; setViewport can change it before drawing.
        mViewportWidth = outWidth;
        mViewportHeight = outHeight;
    }

    /**
     * Must run on the GL thread that owns both textures.
     */
    public void initGL() {
        mProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        mFramebuffer = framebuffers[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mOutTexture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Start from the full quad and the full texture range, which is what fitXY keeps
        // unchanged.
        float sx = 1f, sy = 1f, tx = 0f, ty = 0f;
        float inRatio = mInputWidth / (float) mInputHeight;
        float outRatio = mOutWidth / (float) mOutHeight;
        if (mFitType == FitType.fitCenter) {
            // fitCenter shrinks the quad on one axis. Fitting 16:9 into 1:1 gives inRatio 1.78 >
            // 1, so sy = 1 / 1.78 ≈ 0.5625 and the bands above and below stay cleared.
            if (inRatio > outRatio) sy = outRatio / inRatio; else sx = inRatio / outRatio;
        } else if (mFitType == FitType.centerFill) {
            // crop the texture instead of the quad
            if (inRatio > outRatio) tx = (1 - outRatio / inRatio) / 2; else ty = (1 - inRatio / outRatio) / 2;
        }
        // For centerFill, the same 16:9 into 1:1 case gives tx = (1 - 0.5625) / 2 ≈ 0.219, so x is
        // sampled from 0.219 to 0.781 of the input.
        mVertices = GlUtil.createFloatBuffer(new float[]{-sx, -sy, sx, -sy, -sx, sy, sx, sy});
        mTexCoords = GlUtil.createFloatBuffer(new float[]{tx, ty, 1 - tx, ty, tx, 1 - ty, 1 - tx, 1 - ty});
    }

    public void setTexMatrix(float[] texMatrix) {
        mTexMatrix = texMatrix;
    }

    public void setViewport(int width, int height) {
        mViewportWidth = width;
        mViewportHeight = height;
    }

    public void drawFrame() {
        // Clears to transparent black first, so the bands left by fitCenter are empty. The default
        // framebuffer is rebound after the draw.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glViewport(0, 0, mViewportWidth, mViewportHeight);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // mTexMatrix is the identity unless setTexMatrix has replaced it.
        mProgram.draw(mMvpMatrix, mVertices, 4, mTexCoords, mInputTexture, mTexMatrix);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void destroy() {
        if (mProgram != null) {
            mProgram.release();
            mProgram = null;
        }
        // The input and output textures are not deleted here; both come from the caller.
        GLES20.glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
    }
}
