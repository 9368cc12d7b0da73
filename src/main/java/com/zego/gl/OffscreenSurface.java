/*
 * Creates an offscreen EGL surface of the given size on construction; release() frees it.
 */
package com.zego.gl;

public class OffscreenSurface extends EglSurfaceBase {
    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        createOffscreenSurface(width, height);
    }

    public void release() {
        releaseEglSurface();
    }
}
