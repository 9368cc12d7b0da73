/*
 * Passes video frames and display settings sent from native code on to an optional renderer.
 * Frames are rendered on the calling thread, while mirror and scaling changes are posted to the
 * main looper and applied there. When the renderer is null nothing is drawn or changed, and
 * exceptions the renderer throws are logged instead of reaching the native caller.
 */
package org.talroro.core.video;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import org.talroro.webrtc.CalledByNative;
import org.talroro.webrtc.IVideoRender;
import org.talroro.webrtc.Logging;
import org.talroro.webrtc.RendererCommon;
import org.talroro.webrtc.VideoFrame;

public class BBRtcVideoSink {
    @Nullable
    private IVideoRender render;

    public BBRtcVideoSink(IVideoRender render) {
        this.render = render;
    }

    /**
     * Frame data callback, called from native code.
     */
    @CalledByNative
    public void onFrame(VideoFrame frame) {
        // Catching here keeps a renderer failure from unwinding into the native callback; after
        // logging, the frame is simply dropped.
        try {
            if (render != null) {
                render.frameRender(frame);
            }
        } catch (Exception e) {
            Logging.i("BBRtcVideoSink", "onFrame e:" + e.getMessage());
        }
    }


    /**
     * Set the video mirror mode on the main thread.
     *
     * @param mirrorMode 1: mirror; other: non-mirror
     */
    @CalledByNative
    public void onSetMirrorMode(int mirrorMode) {
        // The posted task captures mirrorMode, so 1 becomes setMirror(true) and any other value,
        // such as 0 or 2, becomes false.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (render != null) {
                    render.setMirror(mirrorMode == 1);
                }
            } catch (Exception e) {
                Logging.i("BBRtcVideoSink", "onFrame e:" + e.getMessage());
            }
        });
    }


    /**
     * Set the video rendering mode on the main thread.
     *
     * @param renderMode 0: FILL, 1: FIT, 2: BALANCED, other: FIT
     */
    @CalledByNative
    public void onSetRenderMode(int renderMode) {
        new Handler(Looper.getMainLooper()).post(() -> {
            RendererCommon.ScalingType type;
            // Unknown modes fall back to FIT, so renderMode 7 gives the same SCALE_ASPECT_FIT as
            // 1.
            if (renderMode == 0) {
                type = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
            } else if (renderMode == 1) {
                type = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
            } else if (renderMode == 2) {
                type = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
            } else {
                type = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
            }
            try {
                if (render != null) {
                    render.setRenderMode(type);
                }
            } catch (Exception e) {
                Logging.i("BBRtcVideoSink", "onFrame e:" + e.getMessage());
            }
        });
    }
}
