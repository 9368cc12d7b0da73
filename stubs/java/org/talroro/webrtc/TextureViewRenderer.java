// Stand-in for the maker's renderer library (org.talroro.webrtc): a TextureView renderer. It draws
// nothing; it keeps its user id, mirror flag, scaling type and the last frame given to it until
// released.
package org.talroro.webrtc;

import android.content.Context;
import android.view.TextureView;

public class TextureViewRenderer extends TextureView implements IVideoRender {
    private volatile String userId;
    private volatile boolean mirror;
    private volatile RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private volatile VideoFrame lastFrame;
    private volatile boolean released;

    public TextureViewRenderer(Context context) {
        super(context);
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

    public String getUserId() {
        return userId;
    }

    public boolean isMirror() {
        return mirror;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    public VideoFrame getLastFrame() {
        return lastFrame;
    }

    public boolean isReleased() {
        return released;
    }
}
