// Stand-in for the Aliyun short-video SDK: the app's hooks into the SDK's frame rendering.
package com.aliyun.svideosdk.editor;

public interface AliyunIRenderCallback {
    int onTextureRender(int srcTextureID, int width, int height, long timestamp);

    int onCustomRender(int srcTextureID, int width, int height, long timestamp);

    void onRenderSetup();

    void onRenderDestroy();

    int needRenderCallback();
}
