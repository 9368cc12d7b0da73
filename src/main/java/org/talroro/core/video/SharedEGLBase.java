/*
 * Keeps one process-wide EglBase in a lazily built singleton guarded by the class lock.
 * createEglBase only has an effect before any getter runs; once a getter has built a base with no
 * shared context, later createEglBase calls change nothing. release frees the EGL resources and
 * clears the singleton, so the next access builds a fresh one.
 */
package org.talroro.core.video;

import androidx.annotation.Nullable;

import org.talroro.webrtc.CalledByNative;
import org.talroro.webrtc.EglBase;

public class SharedEGLBase {
    @Nullable
    private EglBase eglBase;
    @Nullable
    private static SharedEGLBase mSharedEGLBase;


    private SharedEGLBase() {
        this.eglBase = EglBase.create(null, EglBase.CONFIG_PLAIN);
    }

    private SharedEGLBase(@Nullable EglBase.Context context) {
        this.eglBase = EglBase.create(context, EglBase.CONFIG_PLAIN);
    }

    public static synchronized void createEglBase(@Nullable EglBase.Context sharedContext) {
        if (mSharedEGLBase == null) {
            mSharedEGLBase = new SharedEGLBase(sharedContext);
        }
    }

    public static synchronized EglBase getEglBase() {
        if (mSharedEGLBase == null) {
            mSharedEGLBase = new SharedEGLBase();
        }
        return mSharedEGLBase.eglBase;
    }

    @CalledByNative
    public static EglBase.Context getEglContext() {
        // Because this goes through getEglBase, asking for the context also creates the shared
        // base on first use.
        return getEglBase().getEglBaseContext();
    }

    public static synchronized SharedEGLBase getInstance() {
        if (mSharedEGLBase == null) {
            mSharedEGLBase = new SharedEGLBase();
        }
        return mSharedEGLBase;
    }

    public static synchronized void release() {
        if (mSharedEGLBase != null) {
            mSharedEGLBase.eglBase.release();
            mSharedEGLBase = null;
        }
    }
}
