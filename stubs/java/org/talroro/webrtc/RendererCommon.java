// Stand-in for the maker's renderer library (org.talroro.webrtc): how a renderer scales a frame.
package org.talroro.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
