package com.zego.avatar.bean;

/**
 * Marker for the plain data objects the SDK hands out and takes in.
 */
public interface IZegoAvatarBean {
}
