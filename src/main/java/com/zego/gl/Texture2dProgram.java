/*
 * Builds and draws with a shader program for either a 2D texture or an external OES texture. Both
 * kinds share the vertex shader and the fragment body and differ only in the extension line and
 * the sampler declaration. Attribute and uniform locations are looked up once in the constructor.
 * draw sets all the state it needs and unbinds it afterwards, so it must run while the creating
 * context is current.
 */
package com.zego.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A program that draws a textured quad from a 2D or an external (OES) texture.
 */
public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    /**
     * Positions pass through uMVPMatrix and texture coordinates through uTexMatrix, keeping only
     * the xy of the result.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * sTexture and the precision line come from the prefix the constructor puts in front of this
     * body.
     */
    private static final String FRAGMENT_BODY =
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private final int mTextureTarget;
    private int mProgram;
    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    public Texture2dProgram(ProgramType programType) {
        if (programType == ProgramType.TEXTURE_EXT) {
            mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            // External textures need the OES extension directive at the start of the source and
            // samplerExternalOES in place of sampler2D.
            mProgram = GlUtil.createProgram(VERTEX_SHADER, "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\nuniform samplerExternalOES sTexture;\n" + FRAGMENT_BODY);
        } else {
            mTextureTarget = GLES20.GL_TEXTURE_2D;
            mProgram = GlUtil.createProgram(VERTEX_SHADER, "precision mediump float;\nuniform sampler2D sTexture;\n" + FRAGMENT_BODY);
        }
        // If linking failed, mProgram is 0 and these lookups return -1.
        maPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
    }

    public void release() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = -1;
    }

    /**
     * Draws vertexCount vertices (2 floats each) as a triangle strip with the texture bound.
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, FloatBuffer texBuffer,
                     int textureId, float[] texMatrix) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // A stride of 8 bytes is two floats per vertex, matching arrays of x,y pairs from
        // createFloatBuffer.
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        // With four vertices, the strip draws two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        // Attributes, texture and program are unbound so later GL code starts from the default
        // state.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
