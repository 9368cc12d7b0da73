/*
 * Maps three image quality levels to the integer codes 0, 10 and 20, and fromValue looks up a
 * level by its code.
 */
package com.zego.avatar.bean;

/**
 * 画质等级
 */
public enum ZegoAvatarQualityLevel {
    /**
     * Highest
     */
    ZegoAvatarQualityLevelHigh(0),
    /**
     * Little blocky
     */
    ZegoAvatarQualityLevelMedium(10),
    /**
     * Block
     */
    ZegoAvatarQualityLevelLow(20);

    private final int value;

    ZegoAvatarQualityLevel(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code such as 5 falls back to ZegoAvatarQualityLevelHigh rather than null.
     */
    public static ZegoAvatarQualityLevel fromValue(int value) {
        for (ZegoAvatarQualityLevel avatarQualityLevel : values()) {
            if (avatarQualityLevel.getValue() == value) {
                return avatarQualityLevel;
            }
        }
        return ZegoAvatarQualityLevelHigh;
    }
}
