// Stand-in for the Aliyun short-video SDK: a music track, a stretch of an audio file placed on the
// timeline; times are kept in microseconds.
package com.aliyun.svideosdk.common.struct.effect;

import com.aliyun.svideosdk.common.struct.project.Source;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public class TrackAudioStream {
    private Source source;
    private long startTimeUs;
    private long streamStartTimeUs;
    private long streamDurationUs;
    private int audioWeight;
    private int mixWeight = 100;

    public void setMixWeight(int mixWeight) {
        this.mixWeight = mixWeight;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("source", source == null ? null : source.getPath())
                .put("startTime", startTimeUs).put("streamStartTime", streamStartTimeUs)
                .put("streamDuration", streamDurationUs).put("audioWeight", audioWeight).put("mixWeight", mixWeight);
    }

    public static class Builder {
        private final TrackAudioStream stream = new TrackAudioStream();

        public Builder source(Source source) {
            stream.source = source;
            return this;
        }

        public Builder startTime(long time, TimeUnit unit) {
            stream.startTimeUs = unit.toMicros(time);
            return this;
        }

        public Builder streamStartTime(long time, TimeUnit unit) {
            stream.streamStartTimeUs = unit.toMicros(time);
            return this;
        }

        public Builder streamDuration(long time, TimeUnit unit) {
            stream.streamDurationUs = unit.toMicros(time);
            return this;
        }

        public Builder audioWeight(int weight) {
            stream.audioWeight = weight;
            return this;
        }

        public TrackAudioStream build() {
            return stream;
        }
    }
}
