/*
 * Callback with one method that takes an error code and a message.
 */
package com.zego.avatar;

/**
 * 录制结束回调，文件写完后调用，errorCode 0 为成功
 */
public interface OnRecordStopCallback {
    void callback(int errorCode, String msg);
}
