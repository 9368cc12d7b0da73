// Stand-in for the Aliyun short-video SDK: gathers clips and output parameters into a project file.
package com.aliyun.svideosdk.importer;

import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoParam;

import java.util.List;

public interface AliyunIImport {
    void setVideoParam(AliyunVideoParam param);

    void updateAllClips(List<AliyunClip> clips);

    /** Writes the project file and answers its path (null when it cannot be written). */
    String generateProjectConfigure();

    void release();
}
