// Stand-in for the maker's renderer library (org.talroro.webrtc): a view frames are rendered to.
package org.talroro.webrtc;

public interface IVideoRender {
    void setUserId(String userId);

    void frameRender(VideoFrame frame);

    void setMirror(boolean mirror);

    void setRenderMode(RendererCommon.ScalingType scalingType);
}
