// Stand-in for the Aliyun short-video SDK: kinds of effect an editor can reset.
package com.aliyun.svideosdk.editor;

public enum EffectType {
    EFFECT_TYPE_MIX, EFFECT_TYPE_MV_AUDIO
}
