/*
 * Declares what ZegoAvatarService.getInteractEngine hands out: starting and stopping expression
 * detection, reading faces from bitmaps, and swapping the audio delegate.
 */
package com.zego.avatar;

import android.graphics.Bitmap;

import com.zego.avatar.bean.ZegoExpressionDetectMode;
import com.zego.avatar.bean.ZegoFaceFeature;

public interface IZegoInteractEngine {

    void startDetectExpression(ZegoExpressionDetectMode mode, OnExpressionCallback callback);

    void stopDetectExpression();

    int getDetectExpressionMode();

    ZegoFaceFeature detectFaceFeature(Bitmap bitmap);

    void setCustomAudioDelegate(AudioDataDelegate delegate);

    AudioDataDelegate getAudioDelegate();

    boolean isStarted();
}
