// Stand-in for the Aliyun short-video SDK: one clip of a project's main track (times in
// milliseconds, the transition's overlap in microseconds). The stand-in's project file keeps clips
// as JSON through toJson and fromJson.
package com.aliyun.svideosdk.common.struct.common;

import com.aliyun.svideosdk.common.struct.effect.TransitionFade;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AliyunClip {
    protected String source;
    protected long duration;
    protected TransitionFade transition;

    public String getSource() {
        return source;
    }

    public long getDuration() {
        return duration;
    }

    public TransitionFade getTransition() {
        return transition;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("type", this instanceof AliyunImageClip ? "image" : "video")
                .put("source", source).put("duration", duration);
        if (transition != null) {
            json.put("overlap", transition.overlapDuration);
        }
        if (this instanceof AliyunVideoClip) {
            json.put("startTime", ((AliyunVideoClip) this).getStartTime())
                    .put("endTime", ((AliyunVideoClip) this).getEndTime());
        }
        return json;
    }

    public static AliyunClip fromJson(JSONObject json) throws JSONException {
        TransitionFade fade = null;
        if (json.has("overlap")) {
            fade = new TransitionFade();
            fade.overlapDuration = json.getLong("overlap");
        }
        if ("image".equals(json.getString("type"))) {
            return new AliyunImageClip.Builder().source(json.getString("source")).transition(fade)
                    .duration(json.getLong("duration")).build();
        }
        AliyunVideoClip clip = new AliyunVideoClip.Builder().source(json.getString("source"))
                .startTime(json.getLong("startTime")).endTime(json.getLong("endTime"))
                .duration(json.getLong("duration")).build();
        clip.transition = fade;
        return clip;
    }
}
