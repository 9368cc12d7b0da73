package com.zego.avatar.bean;

/**
 * 服务状态：UnInit -> DuringInit -> InitSucceed 或 InitFailed
 */
public enum ZegoAvatarServiceState {
    UnInit,
    DuringInit,
    InitSucceed,
    InitFailed
}
