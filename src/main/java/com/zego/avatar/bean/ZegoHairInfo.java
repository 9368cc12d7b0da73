/*
 * Splits a hair bit field into length, bangs and ponytail enums.
 */
package com.zego.avatar.bean;

public class ZegoHairInfo {
    public ZegoHairLengthType length;
    public ZegoHairBangsType bangs;
    public ZegoHairPonytailType ponytail;

    /**
     * Each part is masked first and then shifted down before its enum lookup: bangs by 4 bits,
     * ponytail by 8, and length not at all.
     */
    ZegoHairInfo(int hairInfo) {
        this.length = ZegoHairLengthType.getEnum(hairInfo & ZegoHairLengthType.MASK);
        this.bangs = ZegoHairBangsType.getEnum((hairInfo & ZegoHairBangsType.MASK) >> 4);
        this.ponytail = ZegoHairPonytailType.getEnum((hairInfo & ZegoHairPonytailType.MASK) >> 8);
    }

    @Override
    public String toString() {
        return "HairInfo{" +
                "length=" + length +
                ", bangs=" + bangs +
                ", ponytail=" + ponytail +
                "}";
    }
}
