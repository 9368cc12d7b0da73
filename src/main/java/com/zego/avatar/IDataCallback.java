package com.zego.avatar;

import java.nio.ByteBuffer;

/**
 * 数据回调
 */
public interface IDataCallback {

    /**
     * 音频数据
     *
     * @param data       音频data
     * @param length     音频数据长度
     * @param sampleRate 音频采样频率
     * @param timestamp  音频帧的时间戳
     */
    void sendAudioData(ByteBuffer data, int length, int sampleRate, long timestamp);

    /**
     * 接收音频的音量
     *
     * @param AudioLevel 音量
     * @param index      音频通道
     */
    void sendAudioLevel(float AudioLevel, int index);
}
