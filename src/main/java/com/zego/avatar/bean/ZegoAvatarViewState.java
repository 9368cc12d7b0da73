/*
 * Three viewport framings, each with the integer code that ZegoCharacter.setViewport sends to
 * native code.
 */
package com.zego.avatar.bean;

/**
 * 人形视口状态，根据展示的形象镜头选择状态值，具体配置截帧，展示给app方UI设计
 */
public enum ZegoAvatarViewState {
    /**
     * 全身
     */
    whole(0),
    /**
     * 半身
     */
    half(1),
    /**
     * 头像
     */
    head(2);

    public int stateCode = 0;

    ZegoAvatarViewState(int code) {
        this.stateCode = code;
    }

    public int getStateCode() {
        return stateCode;
    }
}
