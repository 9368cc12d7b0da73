/*
 * Carries a face analysis result: gender, glasses, beard and hair details decoded from bit fields,
 * a score, a face shape value and a map of feature values for each shape type. The package-private
 * constructor does all the decoding and logs the finished object at debug level.
 */
package com.zego.avatar.bean;

import com.zego.core.ZALog;

import java.util.HashMap;
import java.util.Map;

/**
 * 人脸信息，包括性别、是否戴眼镜、胡子信息、发型信息、人脸评分、人脸形状值
 */
public class ZegoFaceFeature implements IZegoAvatarBean {

    public ZegoGenderType gender;
    public boolean glass;
    public ZegoBeardInfo beardInfo;
    public ZegoHairInfo hairInfo;
    public int faceShape;
    public float score;
    public Map<ZegoFaceShapeType, Float> faceShapeFeatures = new HashMap<>();

    ZegoFaceFeature(float score, boolean isMale, boolean hasGlasses, int beardBits, int hairBits, int faceShape,
                           int[] featureIndexs, float[] featureValues)
    {
        this.gender = ZegoGenderType.getEnum(isMale);
        this.glass = hasGlasses;
        this.score = score;
        this.beardInfo = new ZegoBeardInfo(beardBits);
        this.hairInfo = new ZegoHairInfo(hairBits);
        this.faceShape = faceShape;
        // featureIndexs and featureValues are parallel arrays, and featureValues must be at least
        // as long. Entry i maps the shape type for featureIndexs[i] to featureValues[i], and a
        // repeated key keeps the later value. A null or empty index array leaves the map empty.
        if(featureIndexs != null && featureIndexs.length > 0) {
            for (int index = 0; index < featureIndexs.length; index++) {
                this.faceShapeFeatures.put(ZegoFaceShapeType.getIndexKey(featureIndexs[index]), featureValues[index]);
            }
        }
        ZALog.d("FaceFeature", toString());
    }

    @Override
    public String toString() {
        return "FaceFeature{" +
                "gender=" + gender +
                ", glass=" + glass +
                ", beardInfo=" + beardInfo +
                ", hairInfo=" + hairInfo +
                ", faceShape=" + faceShape +
                ", score=" + score +
                ", faceShapeFeatures=" + faceShapeFeatures +
                '}';
    }
}
