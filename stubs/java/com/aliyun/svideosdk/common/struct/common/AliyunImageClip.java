// Stand-in for the Aliyun short-video SDK: a still image shown for a duration.
package com.aliyun.svideosdk.common.struct.common;

import com.aliyun.svideosdk.common.struct.effect.TransitionFade;

public class AliyunImageClip extends AliyunClip {
    public static class Builder {
        private final AliyunImageClip clip = new AliyunImageClip();

        public Builder source(String path) {
            clip.source = path;
            return this;
        }

        public Builder transition(TransitionFade transition) {
            clip.transition = transition;
            return this;
        }

        public Builder duration(long durationMs) {
            clip.duration = durationMs;
            return this;
        }

        public AliyunImageClip build() {
            return clip;
        }
    }
}
