/*
 * Hair length kinds, each with a value held in the low four bits of the hair info. MASK selects
 * those bits before getEnum looks the value up.
 */
package com.zego.avatar.bean;

/**
 * 头发长度，位于发型信息的低 4 位
 */
public enum ZegoHairLengthType {
    Bald(0),
    Short(1),
    Medium(2),
    Long(3);

    public static final int MASK = 0x00F;

    private final int value;

    ZegoHairLengthType(int value) {
        this.value = value;
    }

    /**
     * An unknown value gives null.
     */
    public static ZegoHairLengthType getEnum(int value) {
        // Example: info 0x123 & MASK gives 3, which is Long; values 4 to 15 give null.
        for (ZegoHairLengthType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
