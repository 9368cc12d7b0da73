// Stand-in for the Aliyun short-video SDK: a filter effect (a filter folder) over a stretch of the
// timeline; times are kept in microseconds.
package com.aliyun.svideosdk.common.struct.effect;

import com.aliyun.svideosdk.common.struct.project.Source;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public class TrackEffectFilter {
    private Source source;
    private long startTimeUs;
    private long durationUs;
    private int resId;
    private int viewId;

    public Source getSource() {
        return source;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("source", source == null ? null : source.getPath())
                .put("startTime", startTimeUs).put("duration", durationUs).put("resId", resId).put("viewId", viewId);
    }

    public static class Builder {
        private final TrackEffectFilter filter = new TrackEffectFilter();

        public Builder source(Source source) {
            filter.source = source;
            return this;
        }

        public Builder startTime(long time, TimeUnit unit) {
            filter.startTimeUs = unit.toMicros(time);
            return this;
        }

        public Builder duration(long time, TimeUnit unit) {
            filter.durationUs = unit.toMicros(time);
            return this;
        }

        public Builder resId(int resId) {
            filter.resId = resId;
            return this;
        }

        public TrackEffectFilter build() {
            return filter;
        }
    }
}
