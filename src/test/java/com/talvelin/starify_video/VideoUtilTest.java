/*
 * Tests VideoUtil: reading width, height and duration from MP4 headers, and splitting a requested
 * length into image or video clips. The mp4 helper builds a minimal MP4 with a chosen size,
 * rotation matrix and length. It is also used by StarifyVideoPlatViewTest to create its input
 * video.
 */
package com.talvelin.starify_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoClip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.BasicContainer;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.support.Matrix;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes an MP4 header (ftyp, moov with one video track) of the given size, rotation and length. */
    static File mp4(File file, int width, int height, Matrix rotation, long durationMs) throws IOException {
        Date now = new Date();
        TrackHeaderBox tkhd = new TrackHeaderBox();
        tkhd.setCreationTime(now);
        tkhd.setModificationTime(now);
        tkhd.setTrackId(1);
        tkhd.setWidth(width);
        tkhd.setHeight(height);
        // The track header matrix carries the rotation that parseVideoData uses to decide whether
        // to swap width and height.
        tkhd.setMatrix(rotation);
        MediaHeaderBox mdhd = new MediaHeaderBox();
        mdhd.setCreationTime(now);
        mdhd.setModificationTime(now);
        // A timescale of 1000 makes durationMs count in milliseconds, in both the media and the
        // movie header.
        mdhd.setTimescale(1000);
        mdhd.setDuration(durationMs);
        HandlerBox hdlr = new HandlerBox();
        hdlr.setHandlerType("vide");
        MediaBox mdia = new MediaBox();
        mdia.addBox(mdhd);
        mdia.addBox(hdlr);
        TrackBox trak = new TrackBox();
        trak.addBox(tkhd);
        trak.addBox(mdia);
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setCreationTime(now);
        mvhd.setModificationTime(now);
        mvhd.setTimescale(1000);
        mvhd.setDuration(durationMs);
        MovieBox moov = new MovieBox();
        moov.addBox(mvhd);
        moov.addBox(trak);
        BasicContainer mp4 = new BasicContainer();
        mp4.addBox(new FileTypeBox("isom", 0, Collections.singletonList("isom")));
        mp4.addBox(moov);
        try (FileOutputStream out = new FileOutputStream(file)) {
            mp4.writeContainer(out.getChannel());
        }
        return file;
    }

    @Test
    public void parseVideoDataReadsTheHeaderAndSwapsSidesWhenRotated() throws IOException {
        File rotated = mp4(tmp.newFile("r.mp4"), 320, 240, Matrix.ROTATE_90, 4000);
        // ROTATE_90 swaps the sides, so 320x240 reads as 240x320. 4000 ms comes back as 4_000_000,
        // in microseconds.
        assertEquals(new VideoData(240, 320, 4_000_000L), VideoUtil.INSTANCE.parseVideoData(rotated.getPath()));
        File upright = mp4(tmp.newFile("u.mp4"), 320, 240, Matrix.ROTATE_0, 1500);
        assertEquals(new VideoData(320, 240, 1_500_000L), VideoUtil.INSTANCE.parseVideoData(upright.getPath()));
        // An empty file has no boxes to parse and raises IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> VideoUtil.INSTANCE.parseVideoData(tmp.newFile("not.mp4").getPath()));
    }

    @Test
    public void imageClipsOverlapByTheTransitionAndEndWithATail() {
        // Arguments are the paths, a 10000 ms total, 3000 ms per image and a 500 ms transition.
        // Sources cycle a, b, a, b until the total is filled, and the last clip is shortened to
        // 2500 ms so the sum minus three 500 ms overlaps is exactly 10000.
        List<AliyunClip> clips = VideoUtil.INSTANCE.getImageClips(Arrays.asList("a", "b"), 10000, 3000, 500);
        assertEquals(4, clips.size());
        String[] sources = {"a", "b", "a", "b"};
        long[] durations = {3000, 3000, 3000, 2500};
        for (int i = 0; i < 4; i++) {
            assertEquals(sources[i], clips.get(i).getSource());
            assertEquals(durations[i], clips.get(i).getDuration());
            // The overlap is stored in microseconds: 500 ms becomes 500_000.
            assertEquals(500_000, clips.get(i).getTransition().overlapDuration);
        }
        // No image paths yields no clips at all.
        assertEquals(0, VideoUtil.INSTANCE.getImageClips(Collections.emptyList(), 10000, 3000, 500).size());
    }

    @Test
    public void videoClipsRepeatTheInputOrCutIt() {
        // 10000 ms over a 4 s input repeats the input whole twice and then cuts it: 4000 + 4000 +
        // 2000, each clip starting at 0.
        List<AliyunClip> clips = VideoUtil.INSTANCE.getVideoClip("v", new VideoData(1, 1, 4_000_000), 10000);
        long[] ends = {4000, 4000, 2000};
        assertEquals(3, clips.size());
        for (int i = 0; i < 3; i++) {
            AliyunVideoClip clip = (AliyunVideoClip) clips.get(i);
            assertEquals(0, clip.getStartTime());
            assertEquals(ends[i], clip.getEndTime());
            assertEquals(ends[i], clip.getDuration());
        }
        // An input longer than the target, 12 s against 10 s, becomes one clip cut at 10000 ms.
        clips = VideoUtil.INSTANCE.getVideoClip("v", new VideoData(1, 1, 12_000_000), 10000);
        assertEquals(1, clips.size());
        assertEquals(10000, ((AliyunVideoClip) clips.get(0)).getEndTime());
        // An input whose duration reads as 0 is cut as a long one is.
        clips = VideoUtil.INSTANCE.getVideoClip("v", new VideoData(1, 1, 0), 10000);
        assertEquals(1, clips.size());
        assertEquals(10000, ((AliyunVideoClip) clips.get(0)).getEndTime());
    }
}
