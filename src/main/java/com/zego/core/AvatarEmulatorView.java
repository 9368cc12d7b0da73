/*
 * A LinearLayout that satisfies IRenderView without rendering anything: every lifecycle, character
 * and recording call does nothing. Queries return placeholders: null for removeCharacter and
 * capture, false from startRecord, and 0 from getFPS. getView returns the layout itself, so the
 * view can be placed in a hierarchy wherever an IRenderView is expected.
 */
package com.zego.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zego.avatar.OnRecordStartCallback;
import com.zego.avatar.OnRecordStopCallback;
import com.zego.avatar.ZegoCharacter;
import com.zego.avatar.bean.ZegoRecordConfig;

public class AvatarEmulatorView extends LinearLayout implements IRenderView {
    public AvatarEmulatorView(Context context) {
        super(context);
    }

    public AvatarEmulatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarEmulatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AvatarEmulatorView(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public View getView() {
        return this;
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void init(String config) {

    }

    @Override
    public void setCharacter(ZegoCharacter character) {

    }

    @Override
    public void setCharacter(ZegoCharacter character, ICharacterCallback loadingListener) {

    }

    @Override
    public ZegoCharacter removeCharacter() {
        return null;
    }

    @Override
    public Bitmap capture() {
        return null;
    }

    @Override
    public boolean startRecord(ZegoRecordConfig config, OnRecordStartCallback startCallback) {
        // Returns false without invoking startCallback.
        return false;
    }

    @Override
    public void pauseRecord() {

    }

    @Override
    public void resumeRecord() {

    }

    @Override
    public void stopRecord(OnRecordStopCallback cb) {

    }

    @Override
    public int getFPS() {
        // 0 frames per second, since nothing is drawn.
        return 0;
    }

}
