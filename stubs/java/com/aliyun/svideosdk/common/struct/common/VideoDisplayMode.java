// Stand-in for the Aliyun short-video SDK: how a picture fills the output frame.
package com.aliyun.svideosdk.common.struct.common;

public enum VideoDisplayMode {
    SCALE
}
