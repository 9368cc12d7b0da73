/*
 * Two genders; getEnum maps true to Male and false to Female.
 */
package com.zego.avatar.bean;

/**
 * 性别
 */
public enum ZegoGenderType {
    Male,
    Female;

    public static ZegoGenderType getEnum(boolean isMale) {
        return isMale ? Male : Female;
    }
}
