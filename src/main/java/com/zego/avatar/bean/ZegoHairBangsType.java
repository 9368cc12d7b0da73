package com.zego.avatar.bean;

/**
 * 刘海，位于发型信息的 4-7 位
 */
public enum ZegoHairBangsType {
    None(0),
    Left(1),
    Right(2),
    Full(3);

    public static final int MASK = 0x0F0;

    private final int value;

    ZegoHairBangsType(int value) {
        this.value = value;
    }

    /**
     * Takes the value already shifted down; an unknown value gives null.
     */
    public static ZegoHairBangsType getEnum(int value) {
        for (ZegoHairBangsType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
