package com.zego.gl;

import android.opengl.EGLContext;
import android.view.Surface;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread that owns an EGL context, current on a window surface or, without one, on a 1x1
 * offscreen surface, and runs the tasks posted to it in order until stopThread.
 */
public class GLProducerThread extends Thread {
    private final LinkedBlockingQueue<Runnable> mTasks = new LinkedBlockingQueue<>();
    private volatile boolean mRunning = false;
    private Surface mSurface;
    private EGLContext mSharedContext;

    public GLProducerThread() {
        super("zego-gl");
    }

    /**
     * Sets what run() makes current; call before start.
     */
    public void initGL(Surface surface, EGLContext sharedContext) {
        mSurface = surface;
        mSharedContext = sharedContext;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void runOnGLThread(Runnable task) {
        mTasks.offer(task);
    }

    /**
     * Ends the thread after the task running now; later tasks are dropped.
     */
    public void stopThread() {
        mRunning = false;
        mTasks.offer(() -> { });
    }

    @Override
    public synchronized void start() {
        mRunning = true;
        super.start();
    }

    @Override
    public void run() {
        EglCore eglCore = new EglCore(mSharedContext);
        EglSurfaceBase eglSurface = new EglSurfaceBase(eglCore);
        if (mSurface != null) {
            eglSurface.createWindowSurface(mSurface);
        } else {
            eglSurface.createOffscreenSurface(1, 1);
        }
        eglSurface.makeCurrent();
        try {
            while (mRunning) {
                mTasks.take().run();
            }
        } catch (InterruptedException e) {
            mRunning = false;
        }
        mTasks.clear();
        eglSurface.releaseEglSurface();
    }
}
