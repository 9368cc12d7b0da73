package com.zego.avatar.bean;

/**
 * 表情检测模式。model 是 native 引擎使用的模式编号，与 Dart 侧的 0 摄像头、其他值语音一致。
 */
public enum ZegoExpressionDetectMode {
    Camera(0),
    Audio(1);

    private final int model;

    ZegoExpressionDetectMode(int model) {
        this.model = model;
    }

    public int getModel() {
        return model;
    }
}
