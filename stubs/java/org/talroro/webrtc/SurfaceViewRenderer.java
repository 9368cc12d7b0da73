// Stand-in for the maker's renderer library (org.talroro.webrtc): a SurfaceView renderer. It draws
// nothing; it keeps its user id, mirror flag, scaling type and the last frame given to it until
// released.
package org.talroro.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements IVideoRender {
    private volatile String userId;
    private volatile boolean mirror;
    private volatile RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private volatile VideoFrame lastFrame;
    private volatile boolean released;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void frameRender(VideoFrame frame) {
        if (!released) {
            lastFrame = frame;
        }
    }

    @Override
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public void setRenderMode(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void release() {
        released = true;
        lastFrame = null;
    }
}
