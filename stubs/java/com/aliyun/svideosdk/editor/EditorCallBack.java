// Stand-in for the Aliyun short-video SDK: what an editor reports while it renders and plays.
package com.aliyun.svideosdk.editor;

public abstract class EditorCallBack {
    /** 1 asks the editor to hand each frame to onCustomRender. */
    public int mNeedRenderCallback;

    public abstract int onCustomRender(int srcTextureID, int width, int height, long timestamp);

    public abstract int onTextureRender(int srcTextureID, int width, int height, long timestamp);

    public abstract void onRenderSetup();

    public abstract void onRenderDestroy();

    /** Times in microseconds. */
    public abstract void onPlayProgress(long currentPlayTime, long currentStreamPlayTime);

    public abstract void onError(int errorCode);

    public abstract void onDataReady();

    public abstract void onEnd(int state);
}
