/*
 * Ten face shape features, each tied to a fixed index from 0 to 9. getIndexKey maps an index back
 * to its feature.
 */
package com.zego.avatar.bean;

/**
 * 脸型特征项，index 为 native 检测结果中的特征序号
 */
public enum ZegoFaceShapeType {
    FaceWidth(0),
    JawWidth(1),
    ChinLength(2),
    EyeSize(3),
    EyeDistance(4),
    NoseWidth(5),
    NoseLength(6),
    MouthWidth(7),
    LipThickness(8),
    BrowHeight(9);

    private final int index;

    ZegoFaceShapeType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns null for an index no feature has.
     */
    public static ZegoFaceShapeType getIndexKey(int index) {
        // Linear scan over all ten constants: 3 gives EyeSize, while 10 or -1 finds no match and
        // falls through to null.
        for (ZegoFaceShapeType type : values()) {
            if (type.index == index) {
                return type;
            }
        }
        return null;
    }
}
