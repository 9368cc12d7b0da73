// Stand-in for the Aliyun short-video SDK: a stretch of a video file, from startTime to endTime.
package com.aliyun.svideosdk.common.struct.common;

public class AliyunVideoClip extends AliyunClip {
    private long startTime;
    private long endTime;

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public static class Builder {
        private final AliyunVideoClip clip = new AliyunVideoClip();

        public Builder source(String path) {
            clip.source = path;
            return this;
        }

        public Builder startTime(long startMs) {
            clip.startTime = startMs;
            return this;
        }

        public Builder endTime(long endMs) {
            clip.endTime = endMs;
            return this;
        }

        public Builder duration(long durationMs) {
            clip.duration = durationMs;
            return this;
        }

        public AliyunVideoClip build() {
            return clip;
        }
    }
}
