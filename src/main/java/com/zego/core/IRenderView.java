/*
 * Contract for a view that renders a character: init from a resource path, expose the Android
 * View, pause and resume, report FPS, capture a Bitmap, and start, pause, resume and stop
 * recording through the given callbacks. A character is set with or without a show listener, and
 * removeCharacter hands the current one back.
 */
package com.zego.core;

import android.graphics.Bitmap;
import android.view.View;

import com.zego.avatar.OnRecordStartCallback;
import com.zego.avatar.OnRecordStopCallback;
import com.zego.avatar.ZegoCharacter;
import com.zego.avatar.bean.ZegoRecordConfig;

public interface IRenderView {
    public void init(String resPath);
    public View getView();
    public void pause();
    public void resume();
    public int getFPS();
    public Bitmap capture();
    public boolean startRecord(ZegoRecordConfig configMap, OnRecordStartCallback callback);
    public void resumeRecord();
    public void pauseRecord();
    public void stopRecord(OnRecordStopCallback callback);

    void setCharacter(ZegoCharacter character, ICharacterCallback inPreviewListenerCallback);

    public void setCharacter(ZegoCharacter character);
    public ZegoCharacter removeCharacter();
}
