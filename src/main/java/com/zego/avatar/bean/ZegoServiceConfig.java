/*
 * Start-up parameters for the SDK: a license string and an optional AI path, which the
 * one-argument constructor leaves null.
 */
package com.zego.avatar.bean;

/**
 * 初始化SDK 参数
 */
public class ZegoServiceConfig implements IZegoAvatarBean {
    public String lisence;
    public String AIPath;

    public ZegoServiceConfig(String lisence) {
        this.lisence = lisence;
    }

    public ZegoServiceConfig(String lisence, String AIPath){
        this.lisence = lisence;
        this.AIPath = AIPath;
    }
}
