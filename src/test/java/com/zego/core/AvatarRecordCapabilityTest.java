/*
 * Tests AvatarRecordCapability and the recording entry points against encoders registered through
 * ShadowMediaCodecList. addAvcEncoder registers one AVC encoder (baseline profile, level 3.1, a
 * 1280x720 format) with the given colour formats. config builds a 24 fps record config whose
 * bitrate is width*height*5. The tests check that an oversized size is clamped, that an encoder
 * without semi-planar input is refused, and that recording with no encoder fails.
 */
package com.zego.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.zego.avatar.ZegoAvatarErrorCode;
import com.zego.avatar.bean.ZegoRecordConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class AvatarRecordCapabilityTest {
    private static void addAvcEncoder(int... colorFormats) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(colorFormats).build()).build());
    }

    /**
     * For 640x480 the bitrate is 1,536,000. For 40000x20000 the int product wraps to -294,967,296,
     * so clamping must also bring a negative bitrate into the encoder's range.
     */
    private static AvatarRecordConfigInner config(int width, int height) {
        AvatarRecordConfigInner config = new AvatarRecordConfigInner(new ZegoRecordConfig("out.mp4", 2, false, 0));
        config.width = width;
        config.height = height;
        config.frameRate = 24;
        config.bitRate = width * height * 5;
        return config;
    }

    @Test
    public void anOversizedRecordingIsClampedToTheEncoderKeepingItsShape() {
        addAvcEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Only an AVC encoder is registered, so the VP8 lookup finds nothing, and a check without
        // capabilities returns -11.
        assertNull(AvatarRecordCapability.getCodecVp8Capabilities());
        assertEquals(-11, AvatarRecordCapability.checkSupportRecordConfigParam(null, config(720, 1280)));
        MediaCodecInfo.CodecCapabilities caps = AvatarRecordCapability.getCodecAvcCapabilities();
        MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();

        // This size is far beyond the encoder with a 2:1 shape. The check returns 0 and rewrites
        // config in place: width and height become supported values that are multiples of 4,
        // within 0.05 of the 2:1 ratio, and the bitrate falls inside the encoder's range.
        AvatarRecordConfigInner config = config(40000, 20000);
        assertEquals(0, AvatarRecordCapability.checkSupportRecordConfigParam(caps, config));
        assertTrue(config.toString(), video.getSupportedWidths().contains(config.width));
        assertTrue(config.toString(), video.getSupportedHeights().contains(config.height));
        assertEquals(0, config.width % 4);
        assertEquals(0, config.height % 4);
        assertEquals(2f, config.width / (float) config.height, 0.05f);
        assertTrue(video.getBitrateRange().contains(config.bitRate));
    }

    @Test
    public void anEncoderWithoutSemiPlanarInputIsRefused() {
        // With only COLOR_FormatSurface offered, the check returns -17.
        addAvcEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        assertEquals(-17, AvatarRecordCapability.checkSupportRecordConfigParam(
                AvatarRecordCapability.getCodecAvcCapabilities(), config(640, 480)));
    }

    @Test
    public void recordingWithoutEncodersIsRefusedWithoutACallbackOrAnExtension() {
        // Nothing is registered in this test, so startRecord with a null callback returns false.
        assertFalse(new AvatarRecordMp4().startRecord(config(640, 480), null));

        AvatarUnityView view = new AvatarUnityView(Robolectric.buildActivity(Activity.class).setup().get());
        view.init("");
        int[] code = new int[1];
        // The path has no file extension and there is no encoder, so the view must report
        // RecordingCapabilitiesFailed through the callback and return false.
        assertFalse(view.startRecord(new ZegoRecordConfig("/sdcard/avatar", 1, false, 0), (errorCode, msg) -> code[0] = errorCode));
        assertEquals(ZegoAvatarErrorCode.RecordingCapabilitiesFailed.getErrorCode(), code[0]);
    }
}
