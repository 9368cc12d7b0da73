// Stand-in for the Aliyun short-video SDK: makes the composer that renders a project to a file.
package com.aliyun.svideosdk.editor.impl;

public class AliyunComposeFactory {
    public static AliyunVodCompose createAliyunVodCompose() {
        return new AliyunVodCompose();
    }
}
