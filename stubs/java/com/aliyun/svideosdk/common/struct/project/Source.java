// Stand-in for the Aliyun short-video SDK: a resource (media file or effect folder) by path.
package com.aliyun.svideosdk.common.struct.project;

public class Source {
    private final String path;

    public Source(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
