/*
 * Finds a device encoder for a given mime type and fits a recording config to what that encoder
 * reports it can do. getCodecEncodeCapabilities walks the platform codec list and returns the
 * capabilities of the first matching encoder, or null. The AVC, VP8 and audio helpers all go
 * through it. checkSupportRecordConfigParam takes such a result, which may be null, and clamps the
 * config's width, height, frame rate and bit rate into the supported ranges by writing back into
 * the config. It returns 0 or a negative code, so callers must read the config only after the
 * check.
 */
package com.zego.core;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

public class AvatarRecordCapability {
    public static final String TAG = "AvatarRecordCapability";

    public static MediaCodecInfo.CodecCapabilities getCodecAvcCapabilities() {
        return getCodecEncodeCapabilities(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    public static MediaCodecInfo.CodecCapabilities getCodecVp8Capabilities() {
        return getCodecEncodeCapabilities(MediaFormat.MIMETYPE_VIDEO_VP8);
    }

    /**
     * 查找支持 mime 的编码器, 返回其能力, 没有则返回 null
     */
    public static MediaCodecInfo.CodecCapabilities getCodecEncodeCapabilities(final String mime) {
        // Below API 18 nothing is scanned and null is returned, which makes
        // checkSupportRecordConfigParam return -11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Scanning runs from the last codec index down, so when several encoders accept the
            // mime, the one listed last wins.
            for (int i = MediaCodecList.getCodecCount() - 1; i >= 0; i--) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                String[] types = codecInfo.getSupportedTypes();
                // Decoders that list the same mime are skipped.
                if (codecInfo.isEncoder()) {
                    for (int j = 0; j < types.length; j++) {
                        if (types[j].equalsIgnoreCase(mime)) {
                            // The match ignores case, but the capabilities are requested with the
                            // caller's mime string as given.
                            return codecInfo.getCapabilitiesForType(mime);
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns the Opus mime when an Opus encoder exists, else the Vorbis mime when a Vorbis
     * encoder exists, else null.
     */
    public static String getSupportWebmAudioMimeType() {
        MediaCodecInfo.CodecCapabilities caps = getCodecEncodeCapabilities(MediaFormat.MIMETYPE_AUDIO_OPUS);
        if (caps != null) {
            return MediaFormat.MIMETYPE_AUDIO_OPUS;
        }
        caps = getCodecEncodeCapabilities(MediaFormat.MIMETYPE_AUDIO_VORBIS);
        if (caps != null) {
            return MediaFormat.MIMETYPE_AUDIO_VORBIS;
        }
        return null;
    }

    /**
     * Returns -11 for null capabilities, -12 when there are no video capabilities or width or
     * height is not positive, -17 when the encoder lacks YUV420 semi-planar input, and 0
     * otherwise. The config is edited in place before the color check, so a -17 result still
     * leaves adjusted values behind.
     */
    public static int checkSupportRecordConfigParam(MediaCodecInfo.CodecCapabilities codecCapabilities, AvatarRecordConfigInner config) {
        if (codecCapabilities != null) {
            MediaCodecInfo.VideoCapabilities video = codecCapabilities.getVideoCapabilities();
            if (video != null && config.width > 0 && config.height > 0) {
                // The aspect ratio is taken from the incoming size so that each later correction
                // keeps it; 1280x720 gives about 1.778.
                float ratioWH = config.width / (float) config.height;
                // In scale mode the scale width, not the plain width, is the value compared with
                // the encoder's width range.
                int scaledSize = (config.getScaleWidth() > 0) ? (config.getScaleWidth()) : (config.width);
                if (config.getScaleWidth() > 0) {
                    if (!video.getSupportedWidths().contains(config.getScaleWidth())) {
                        int w = 0;
                        int h = 0;
                        Log.e(TAG, "encoder not support getScaleWidth:" + config.width + "," + video.getSupportedWidths());
                        // Range.contains checks inclusive bounds only, so a miss is either at or
                        // above the upper bound, which clamps down to it, or below the lower
                        // bound, which clamps up to it.
                        if (scaledSize >= video.getSupportedWidths().getUpper()) {
                            w = video.getSupportedWidths().getUpper();
                        } else {
                            w = video.getSupportedWidths().getLower();
                        }
                        config.setScaleWidth(w);
                        // With a scale width set, width and scale width are made equal so the
                        // later steps work on one value.
                        config.width = w;
                        // 修改为4的倍数
                        h = ((int) (config.width / ratioWH)) / 4 * 4;
                        // The height just derived from the new width and the saved ratio is cut
                        // down to a multiple of 4: width 176 at ratio 16:9 gives 99, stored as 96.
                        config.height = h;
                    }
                } else {
                    if (!video.getSupportedWidths().contains(config.width)) {
                        Log.e(TAG, "encoder not support Width:" + config.width + "," + video.getSupportedWidths());
                        int w = 0;
                        int h = 0;
                        if (config.width >= video.getSupportedWidths().getUpper()) {
                            w = video.getSupportedWidths().getUpper();
                        } else {
                            w = video.getSupportedWidths().getLower();
                        }
                        // 修改为4的倍数
                        h = ((int) (w / ratioWH)) / 4 * 4;
                        config.width = w;
                        config.height = h;
                    }
                }

                // Height is checked after width, against the value the width step may have just
                // recomputed; on a miss the clamped height drives a new width from the same ratio.
                if (!video.getSupportedHeights().contains(config.height)) {
                    Log.e(TAG, "encoder not support Height:" + config.height + "," + video.getSupportedHeights());
                    int w = 0;
                    int h = 0;
                    if (config.height >= video.getSupportedHeights().getUpper()) {
                        h = video.getSupportedHeights().getUpper();
                    } else {
                        h = video.getSupportedHeights().getLower();
                    }
                    // 修改为4的倍数
                    w = ((int) (h * ratioWH)) / 4 * 4;
                    // The width derived from the clamped height is cut to a multiple of 4: height
                    // 1080 at ratio 16:9 gives 1920.
                    config.width = w;
                    config.height = h;
                    // Keeps the scale width equal to the width this height step produced.
                    if (config.getScaleWidth() > 0) {
                        config.setScaleWidth(config.width);
                    }
                }

                // Frame rate and bit rate are clamped the same way, independently of the size.
                if (!video.getSupportedFrameRates().contains(config.frameRate)) {
                    Log.e(TAG, "encoder not support frameRate:" + config.frameRate + "," + video.getSupportedFrameRates());
                    int f = 0;
                    if (config.frameRate >= video.getSupportedFrameRates().getUpper()) {
                        f = video.getSupportedFrameRates().getUpper();
                    } else {
                        f = video.getSupportedFrameRates().getLower();
                    }
                    config.frameRate = f;
                }

                if (!video.getBitrateRange().contains(config.bitRate)) {
                    Log.e(TAG, "encoder not support bitRate:" + config.bitRate + "," + video.getBitrateRange());
                    int bit = 0;
                    if (config.bitRate >= video.getBitrateRange().getUpper()) {
                        bit = video.getBitrateRange().getUpper();
                    } else {
                        bit = video.getBitrateRange().getLower();
                    }
                    config.bitRate = bit;
                }

                // YUV420 semi-planar is the input color format the MP4 recorder configures and
                // writes, so an encoder without it cannot take those frames.
                boolean hasSemiPlanarInput = false;
                if (codecCapabilities.colorFormats != null) {
                    for (int i = 0; i < codecCapabilities.colorFormats.length; ++i) {
                        if (codecCapabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                            hasSemiPlanarInput = true;
                            break;
                        }
                    }
                }

                if (!hasSemiPlanarInput) {
                    Log.e(TAG, "encoder not support COLOR_FormatYUV420SemiPlanar");
                    return -17;
                }
            } else {
                Log.e(TAG, "encoder not get VideoCapabilities");
                return -12;
            }
        } else {
            Log.e(TAG, "encoder not get CodecCapabilities");
            return -11;
        }

        return 0;
    }

}
