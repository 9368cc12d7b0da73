// Stand-in for the Aliyun short-video SDK (no registry serves it): a width and a height.
package com.aliyun.common.utils;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
