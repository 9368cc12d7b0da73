// Stand-in for the Aliyun short-video SDK: renders a project file to a video file. Composing needs
// the SDK's licence, which the stand-in never grants (see AlivcSdkCore), so compose answers
// LICENSE_ERROR and starts no job.
package com.aliyun.svideosdk.editor.impl;

import android.content.Context;

import com.aliyun.svideosdk.AlivcSdkCore;
import com.aliyun.svideosdk.editor.AliyunIComposeCallBack;
import com.aliyun.svideosdk.editor.AliyunIRenderCallback;

public class AliyunVodCompose {
    private Context context;
    private AliyunIRenderCallback renderCallback;

    public int init(Context context) {
        this.context = context;
        return 0;
    }

    public void setRenderCallback(AliyunIRenderCallback callback) {
        renderCallback = callback;
    }

    public int compose(String projectPath, String outputPath, AliyunIComposeCallBack callBack) {
        AlivcSdkCore.log(AlivcSdkCore.AlivcLogLevel.AlivcLogError, "compose " + projectPath + ": no valid licence");
        return AlivcSdkCore.LICENSE_ERROR;
    }

    public void release() {
        context = null;
        renderCallback = null;
    }
}
