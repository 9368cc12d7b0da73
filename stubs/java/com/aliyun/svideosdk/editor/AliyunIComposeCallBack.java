// Stand-in for the Aliyun short-video SDK: what a compose job reports.
package com.aliyun.svideosdk.editor;

public interface AliyunIComposeCallBack {
    void onComposeCompleted();

    void onComposeError(int errorCode);

    /** Progress 0-100. */
    void onComposeProgress(int progress);
}
