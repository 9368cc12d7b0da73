/*
 * Copies the caller's recording settings from a ZegoRecordConfig and carries them alongside
 * encoding values that are filled in later. The constructor sets only the mode, the audio flag,
 * the path and the scale width. Width, height, frameRate, frameInterval and bitRate therefore stay
 * 0, and context stays null, until something assigns them.
 */
package com.zego.core;

import android.content.Context;

import com.zego.avatar.bean.ZegoRecordConfig;

/**
 * The caller's ZegoRecordConfig plus what the view and the encoder check fill in: size, frame
 * rate, key frame interval, bit rate and context.
 */
public class AvatarRecordConfigInner {
    public int recordMode;
    public boolean recordAudio;
    public int width;
    public int height;
    public int frameRate;
    public int frameInterval;
    public int bitRate;
    public Context context;
    /**
     * Path and scale width are reached only through accessors, so they can be replaced after the
     * copy is made.
     */
    private String videoPath;
    private int scaleWidth;

    public AvatarRecordConfigInner(ZegoRecordConfig config) {
        recordMode = config.recordMode;
        recordAudio = config.recordAudio;
        videoPath = config.videoPath;
        scaleWidth = config.scaleWidth;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getScaleWidth() {
        return scaleWidth;
    }

    public void setScaleWidth(int scaleWidth) {
        this.scaleWidth = scaleWidth;
    }

    @Override
    public String toString() {
        // Lists every field except context.
        return "AvatarRecordConfigInner{recordMode=" + recordMode + ", recordAudio=" + recordAudio
                + ", videoPath=" + videoPath + ", scaleWidth=" + scaleWidth + ", width=" + width
                + ", height=" + height + ", frameRate=" + frameRate + ", frameInterval=" + frameInterval
                + ", bitRate=" + bitRate + "}";
    }
}
