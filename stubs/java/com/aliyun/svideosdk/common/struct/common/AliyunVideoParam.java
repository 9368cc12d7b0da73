// Stand-in for the Aliyun short-video SDK: the output video's encoding parameters. The stand-in's
// project file keeps them as JSON through toJson.
package com.aliyun.svideosdk.common.struct.common;

import com.aliyun.svideosdk.common.struct.encoder.VideoCodecs;

import org.json.JSONException;
import org.json.JSONObject;

public class AliyunVideoParam {
    private int frameRate;
    private int gop;
    private int crf;
    private VideoQuality videoQuality;
    private VideoDisplayMode scaleMode;
    private int outputWidth;
    private int outputHeight;
    private VideoCodecs videoCodec;

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("frameRate", frameRate).put("gop", gop).put("crf", crf)
                .put("videoQuality", String.valueOf(videoQuality)).put("scaleMode", String.valueOf(scaleMode))
                .put("outputWidth", outputWidth).put("outputHeight", outputHeight)
                .put("videoCodec", String.valueOf(videoCodec));
    }

    public static class Builder {
        private final AliyunVideoParam param = new AliyunVideoParam();

        public Builder frameRate(int frameRate) {
            param.frameRate = frameRate;
            return this;
        }

        public Builder gop(int gop) {
            param.gop = gop;
            return this;
        }

        public Builder crf(int crf) {
            param.crf = crf;
            return this;
        }

        public Builder videoQuality(VideoQuality quality) {
            param.videoQuality = quality;
            return this;
        }

        public Builder scaleMode(VideoDisplayMode mode) {
            param.scaleMode = mode;
            return this;
        }

        public Builder outputWidth(int width) {
            param.outputWidth = width;
            return this;
        }

        public Builder outputHeight(int height) {
            param.outputHeight = height;
            return this;
        }

        public Builder videoCodec(VideoCodecs codec) {
            param.videoCodec = codec;
            return this;
        }

        public AliyunVideoParam build() {
            return param;
        }
    }
}
