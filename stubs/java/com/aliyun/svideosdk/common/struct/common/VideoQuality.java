// Stand-in for the Aliyun short-video SDK: the encoder's quality levels.
package com.aliyun.svideosdk.common.struct.common;

public enum VideoQuality {
    SSD
}
