/*
 * Plain holder of the caller's recording settings. The constructor copies its four arguments into
 * public fields, which stay writable afterwards.
 */
package com.zego.avatar.bean;

/**
 * 录制参数。recordMode 1 录 webm（带透明通道），2 录 mp4；scaleWidth 大于 0 时按该宽度等比缩放。
 */
public class ZegoRecordConfig implements IZegoAvatarBean {
    public String videoPath;
    public int recordMode;
    public boolean recordAudio;
    public int scaleWidth;

    public ZegoRecordConfig(String videoPath, int recordMode, boolean recordAudio, int scaleWidth) {
        this.videoPath = videoPath;
        this.recordMode = recordMode;
        this.recordAudio = recordAudio;
        this.scaleWidth = scaleWidth;
    }
}
