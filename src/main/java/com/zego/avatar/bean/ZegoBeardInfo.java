/*
 * Decodes a beard bit field into four boolean flags.
 */
package com.zego.avatar.bean;

public class ZegoBeardInfo implements IZegoAvatarBean {
    public boolean has;
    public boolean top;
    public boolean bottom;
    public boolean leftAndRight;

    /**
     * Bit 0 is top, bit 1 bottom, bit 2 left and right, and bit 3 presence. For example, 11
     * (binary 1011) sets has, top and bottom, and leaves leftAndRight false.
     */
    ZegoBeardInfo(int beardInfo) {
        this.top = (beardInfo & 0x1) != 0;
        this.bottom = (beardInfo & 0x2) != 0;
        this.leftAndRight = (beardInfo & 0x4) != 0;
        this.has = (beardInfo & 0x8) != 0;
    }

    @Override
    public String toString() {
        return "BeardInfo{" +
                "has=" + has +
                ", top=" + top +
                ", bottom=" + bottom +
                ", leftAndRight=" + leftAndRight +
                "}";
    }
}
