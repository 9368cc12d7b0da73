/*
 * Callback with one method that takes an error code and a message.
 */
package com.zego.avatar;

/**
 * 开始录制失败时的回调，errorCode 取自 ZegoAvatarErrorCode
 */
public interface OnRecordStartCallback {
    void callback(int errorCode, String msg);
}
