/*
 * Recorder contract: startRecord takes the filled inner config and reports failure through the
 * start callback, and stopRecord reports when it ends. Between the two, the recording overloads
 * take video as bitmaps and audio as raw buffers with a sample rate.
 */
package com.zego.core;

import android.graphics.Bitmap;

import com.zego.avatar.OnRecordStartCallback;
import com.zego.avatar.OnRecordStopCallback;
import com.zego.avatar.ZegoCharacter;

import java.nio.ByteBuffer;

/**
 * A recorder AvatarUnityView feeds with rendered frames and captured audio.
 * getRecordMode: 1 webm, 2 mp4.
 */
public interface IRecorder {
    int getRecordMode();

    boolean startRecord(AvatarRecordConfigInner config, OnRecordStartCallback startCallback);

    void stopRecord(OnRecordStopCallback stopCallback);

    void pauseRecord();

    void resumeRecord();

    void recording(Bitmap bitmap, ZegoCharacter character);

    void recording(ByteBuffer rawBuf, int rawSize, int sampleRate, ZegoCharacter character);
}
