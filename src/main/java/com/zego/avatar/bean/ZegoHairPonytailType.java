package com.zego.avatar.bean;

/**
 * 马尾，位于发型信息的 8-11 位
 */
public enum ZegoHairPonytailType {
    None(0),
    Single(1),
    Double(2);

    public static final int MASK = 0xF00;

    private final int value;

    ZegoHairPonytailType(int value) {
        this.value = value;
    }

    /**
     * Takes the value already shifted down; an unknown value gives null.
     */
    public static ZegoHairPonytailType getEnum(int value) {
        for (ZegoHairPonytailType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
