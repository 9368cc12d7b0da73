// Stand-in for the Aliyun short-video SDK: a caption pasted over the video (the app only names the type).
package com.aliyun.svideosdk.editor.impl;

public interface AliyunPasterControllerCompoundCaption {
}
