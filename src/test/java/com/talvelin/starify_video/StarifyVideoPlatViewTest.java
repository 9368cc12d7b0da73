/*
 * Exercises the video platform view inside a Flutter engine under Robolectric. Each test creates a
 * view through the platform views controller, gives its surface a size, then drives it with method
 * calls on that view's own channel. It checks results by reading back the project JSON the view
 * writes to disk. The view builds its project only on the first surface size, so calls made before
 * surface() answer null or error codes. The call helper polls for completion because answers come
 * from the view's worker thread.
 */
package com.talvelin.starify_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aliyun.svideosdk.editor.EditorCallBack;
import com.ixnorix.dalvevex.android.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.support.Matrix;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class StarifyVideoPlatViewTest {
    private MainActivity activity;
    private FlutterEngine engine;
    private DartExecutor dart;
    /**
     * A header-only MP4 of 640x360 and 4000 ms, written afresh for each test into the activity's
     * files directory.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        dart = engine.getDartExecutor();
        // VideoUtilTest.mp4 writes only ftyp and moov boxes, so the file carries a readable size
        // and duration but no media samples.
        video = VideoUtilTest.mp4(new File(activity.getFilesDir(), "in.mp4"), 640, 360, Matrix.ROTATE_0, 4000);
    }

    private void createView(int id, Map<String, Object> args) {
        // The id passed here also names the channel "starify_video_view_<id>" that call() talks
        // to.
        engine.getPlatformViewsController().createView("starify/starify_video_view", id, args);
    }

    /** Gives the view's surface a size, as the system does once it is laid out. */
    private void surface(int id, int width, int height) {
        SurfaceView view = (SurfaceView) engine.getPlatformViewsController().getView(id).getView();
        SurfaceHolder holder = view.getHolder();
        // Each registered callback gets surfaceCreated before surfaceChanged, matching the order
        // Android uses, so a view that reacts only to the size change still sees a created surface
        // first.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }

    /** Calls a view method as Dart would and waits for the answer, which comes from the view's worker thread. */
    private DartExecutor.Reply call(int id, String method, Object... keysAndValues) throws InterruptedException {
        Map<String, Object> args = new HashMap<>();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException at
        // i + 1, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        DartExecutor.Reply reply = dart.callMethod("starify_video_view_" + id, method, args);
        // Polls up to 500 times at 10 ms, roughly five seconds, before the assertion below reports
        // the method as unanswered.
        for (int i = 0; i < 500 && !reply.done; i++) {
            Thread.sleep(10);
        }
        // Runs any work the call posted to the main looper before the test inspects state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(method + " unanswered", reply.done);
        return reply;
    }

    /**
     * Reads the file at a path the view answered with. A null answer makes new File throw
     * NullPointerException, so callers must first reach a state where the project exists.
     */
    private static JSONObject project(Object path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File((String) path).toPath()), "UTF-8"));
    }

    /**
     * Always uses view id 1, so a test can create only one view through this helper.
     */
    private int videoView(double durationS) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("videoPath", video.getPath());
        args.put("duration", durationS);
        args.put("seekTimeSecond", 1.0);
        createView(1, args);
        return 1;
    }

    @Test
    public void videoViewBuildsItsProjectOnTheFirstSurfaceSize() throws Exception {
        int id = videoView(10.0);
        // No surface size has been given yet, so no project exists and both calls answer null.
        assertNull(call(id, "getVideoConfigPath").value);
        assertNull(call(id, "replay").value);
        surface(id, 1080, 1920);
        // A 1080x1920 surface gives an output width of 720, as asserted on the next line.
        JSONObject project = project(call(id, "getVideoConfigPath").value);
        assertEquals(720, project.getJSONObject("videoParam").getInt("outputWidth"));
        JSONArray clips = project.getJSONArray("clips");
        // A 10 s duration over the 4 s input is filled as 4000 + 4000 + 2000 ms, giving three
        // clips with the last one ending at 2000.
        assertEquals(3, clips.length());
        assertEquals(video.getPath(), clips.getJSONObject(0).getString("source"));
        assertEquals(2000, clips.getJSONObject(2).getLong("endTime"));
        // The editor's init is refused for want of a licence, so nothing plays.
        assertEquals(false, call(id, "isPlaying").value);
    }

    @Test
    public void imageViewLaysTheImagesOut() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("imagePaths", Arrays.asList("a.png", "b.png"));
        args.put("duration", 10.0);
        args.put("imageDuration", 3.0);
        args.put("imageTransitionDuration", 0.5);
        createView(2, args);
        surface(2, 720, 1280);
        JSONArray clips = project(call(2, "getVideoConfigPath").value).getJSONArray("clips");
        // Four clips of 3000, 3000, 3000 and 2500 ms overlap three times by 500 ms: 11500 − 1500 =
        // 10000 ms, the requested duration.
        assertEquals(4, clips.length());
        assertEquals("image", clips.getJSONObject(3).getString("type"));
        assertEquals(2500, clips.getJSONObject(3).getLong("duration"));
    }

    @Test
    public void updatesAnswerBadArgumentsAndAMissingEditor() throws Exception {
        int id = videoView(5.0);
        // "-2" comes back when a required argument is missing: imagePaths here, and duration on
        // the next line.
        assertEquals("-2", call(id, "updateImage", "duration", 2.0).errorCode);
        assertEquals("-2", call(id, "updateVideo", "videoPath", video.getPath()).errorCode);
        // With complete arguments but no surface yet, the answer is "-3".
        assertEquals("-3", call(id, "updateImage", "imagePaths", List.of("a.png"), "duration", 2.0).errorCode);
        assertEquals("-3", call(id, "updateVideo", "videoPath", video.getPath(), "duration", 2.0).errorCode);
        surface(id, 1080, 1920);
        // Once the surface exists, the same update succeeds with no error code.
        assertNull(call(id, "updateImage", "imagePaths", List.of("a.png"), "duration", 2.0).errorCode);
        // The answer of resetVideo is not checked. The saved music project below still names the
        // video as its first clip source.
        call(id, "resetVideo", "videoPath", video.getPath(), "duration", 3.0);
        Object saved = call(id, "saveMusicConfig", "musicFilePaths", List.of("m.mp3"), "musicDurationTimeMs", 6000).value;
        assertEquals(video.getPath(), project(saved).getJSONArray("clips").getJSONObject(0).getString("source"));
    }

    @Test
    public void editorCallsRunAgainstTheEditorState() throws Exception {
        // Copies the asset bundle first, so applyFilter can find its filter directory on disk.
        dart.callMethod("starify_video", "initRes", null);
        int id = videoView(10.0);
        surface(id, 1080, 1920);
        String path = (String) call(id, "getVideoConfigPath").value;

        assertEquals(false, call(id, "hasFilter").value);
        call(id, "applyFilter");
        assertEquals(true, call(id, "hasFilter").value);
        // onPause writes the project to disk, which is why the filter source is read only after
        // this call.
        call(id, "onPause");
        assertTrue(project(path).getJSONObject("filter").getString("source").endsWith("filter/模糊"));
        call(id, "removeFilter");
        assertEquals(false, call(id, "hasFilter").value);

        call(id, "seekToTime", "time", 2.9);
        assertEquals(2.0, call(id, "currentPlayingTimeS").value);
        call(id, "onResume");
        assertEquals(false, call(id, "isPlaying").value);

        // An empty music list answers "-1".
        assertEquals("-1", call(id, "saveMusicConfig", "musicFilePaths", List.of()).errorCode);
        Object saved = call(id, "saveMusicConfig", "musicFilePaths", List.of("m.mp3", "n.mp3"),
                "musicStartTimeMs", 500, "musicDurationTimeMs", 6000).value;
        JSONObject project = project(saved);
        JSONObject music = project.getJSONArray("musics").getJSONObject(0);
        // Only the first of the two music paths is kept. The 500 ms start is stored as 500_000 in
        // streamStartTime. A 6000 ms music length over the 4 s input gives clips of 4000 + 2000
        // ms, which is the two clips asserted below. Playback position then reads 0.
        assertEquals(1, project.getJSONArray("musics").length());
        assertEquals("m.mp3", music.getString("source"));
        assertEquals(500_000, music.getLong("streamStartTime"));
        assertEquals(2, project.getJSONArray("clips").length());
        assertEquals(0.0, call(id, "currentPlayingTimeS").value);

        // A 3 s reset over the 4 s input cuts it to a single 3000 ms clip. The project is written
        // back to the same config path obtained earlier.
        call(id, "resetVideo", "videoPath", video.getPath(), "duration", 3.0);
        call(id, "onPause");
        JSONArray clips = project(path).getJSONArray("clips");
        assertEquals(1, clips.length());
        assertEquals(3000, clips.getJSONObject(0).getLong("duration"));
    }

    @Test
    public void renderSetupAfterADestroyRendersWithANewContext() throws Exception {
        // Reads the view's private editorCallBack field by reflection, so the render callbacks can
        // be driven without a running editor.
        Object view = engine.getPlatformViewsController().getView(videoView(5.0));
        Field field = view.getClass().getDeclaredField("editorCallBack");
        field.setAccessible(true);
        EditorCallBack callBack = (EditorCallBack) field.get(view);
        callBack.onRenderSetup();
        callBack.onRenderDestroy();
        callBack.onRenderSetup();
        // After a setup, destroy and setup cycle, custom render hands back the input texture id 7
        // unchanged.
        assertEquals(7, callBack.onCustomRender(7, 720, 1280, 0));
    }

    @Test
    public void callsAfterDisposeAnswerNull() throws Exception {
        int id = videoView(5.0);
        // After disposal the call still completes, but with neither a value nor an error code.
        engine.getPlatformViewsController().disposeView(id);
        DartExecutor.Reply reply = call(id, "hasFilter");
        assertNull(reply.value);
        assertNull(reply.errorCode);
    }
}
