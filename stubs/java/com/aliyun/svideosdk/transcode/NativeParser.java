// Stand-in for the Aliyun short-video SDK: reads a video file's properties from its MP4 header,
// through org.mp4parser's isoparser. getValue answers a property as text by its code.
package com.aliyun.svideosdk.transcode;

import com.aliyun.svideosdk.AlivcSdkCore;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.support.Matrix;

import java.util.HashMap;
import java.util.Map;

public class NativeParser {
    /** The video track's duration in microseconds. */
    public static final int VIDEO_DURATION = 3;
    public static final int VIDEO_WIDTH = 6;
    public static final int VIDEO_HEIGHT = 7;
    /** Degrees clockwise the picture is shown rotated: 0, 90, 180 or 270. */
    public static final int VIDEO_ROTATION = 14;

    private final Map<Integer, String> values = new HashMap<>();

    /** Parses the file's first video track; answers 0, or -1 when the file has none or is no MP4. */
    public int init(String path) {
        values.clear();
        try (IsoFile iso = new IsoFile(path)) {
            for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                if (!"vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                    continue;
                }
                TrackHeaderBox header = track.getTrackHeaderBox();
                MediaHeaderBox media = track.getMediaBox().getMediaHeaderBox();
                values.put(VIDEO_WIDTH, String.valueOf((int) header.getWidth()));
                values.put(VIDEO_HEIGHT, String.valueOf((int) header.getHeight()));
                values.put(VIDEO_DURATION, String.valueOf(media.getDuration() * 1_000_000L / media.getTimescale()));
                values.put(VIDEO_ROTATION, String.valueOf(rotation(header.getMatrix())));
                return 0;
            }
        } catch (Exception e) {
            AlivcSdkCore.log(AlivcSdkCore.AlivcLogLevel.AlivcLogError, "cannot parse " + path + ": " + e);
        }
        return -1;
    }

    private static int rotation(Matrix matrix) {
        if (Matrix.ROTATE_90.equals(matrix)) return 90;
        if (Matrix.ROTATE_180.equals(matrix)) return 180;
        if (Matrix.ROTATE_270.equals(matrix)) return 270;
        return 0;
    }

    public String getValue(int key) {
        String value = values.get(key);
        if (value == null) {
            throw new IllegalStateException("no value " + key + ": no video parsed");
        }
        return value;
    }

    public void release() {
        values.clear();
    }

    public void dispose() {
        values.clear();
    }
}
