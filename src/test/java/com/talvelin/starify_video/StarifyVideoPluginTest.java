/*
 * Drives the plugin's "starify_video" channel covering initialization, the asset copy into the
 * files directory, compose errors, the compose render callback and video upload. Here call() idles
 * the main looper once and returns, so it sees only answers given synchronously or through
 * main-looper tasks. Platform-to-Dart calls are checked through the invocations DartExecutor
 * records. awaitInvocation polls those recorded invocations, and upload() checks which of them
 * arrive on the main thread.
 */
package com.talvelin.starify_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.aliyun.svideosdk.editor.AliyunIRenderCallback;
import com.ixnorix.dalvevex.android.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class StarifyVideoPluginTest {
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    private DartExecutor.Reply call(String method, Map<String, Object> args) {
        DartExecutor.Reply reply = dart.callMethod("starify_video", method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** Waits for the platform to invoke method on the channel and answers its arguments. */
    static Map<?, ?> awaitInvocation(DartExecutor dart, String channel, String method) throws InterruptedException {
        // Up to 500 rounds of 10 ms, idling the main looper each round so posted invocations get
        // delivered. It returns the first matching invocation recorded so far, including ones from
        // earlier calls on the same executor.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (MethodCall call : dart.invocations(channel)) {
                if (call.method.equals(method)) {
                    return (Map<?, ?>) call.arguments;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method + " on " + channel);
    }

    @Test
    public void initializeIsRefusedWithoutLicenceAndOpensTheLog() {
        Map<String, Object> args = new HashMap<>();
        args.put("openLog", true);
        DartExecutor.Reply reply = call("initialize", args);
        // With openLog set, exactly one log file appears under the Log directory of external
        // files, named by the pattern on the line below.
        assertEquals(Map.of("success", false), reply.value);
        File[] logs = new File(activity.getExternalFilesDir(null), "Log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("AliSVideo_log_[-0-9]+\\.log"));
        // Methods the plugin does not know answer notImplemented.
        assertTrue(call("noSuchMethod", null).notImplemented);
    }

    @Test
    public void initResCopiesTheAssetsOncePerVersionAndRetriesAFailedCopy() throws Exception {
        // A plain file named "assets" stands where the copy needs a directory, so the first
        // initRes cannot copy anything.
        File blocker = new File(activity.getFilesDir(), "assets");
        assertTrue(blocker.createNewFile());
        call("initRes", null);
        File config = new File(activity.getFilesDir(), "assets/aliyun_assets/filter/模糊/config.json");
        assertFalse(config.exists());
        assertTrue(blocker.delete());
        // With the blocker removed, the next initRes copies again, showing that a failed copy was
        // not recorded as done.
        assertTrue(call("initRes", null).done);
        assertTrue(config.isFile());
        assertTrue(config.delete());
        // A successful copy is not repeated: the deleted file stays missing after this third call.
        call("initRes", null);
        assertFalse(config.exists());
    }

    @Test
    public void createVideoWithMusicAnswersTheComposeLicenceError() {
        Map<String, Object> args = new HashMap<>();
        args.put("outputVideoPath", new File(activity.getFilesDir(), "out.mp4").getPath());
        args.put("videoConfigPath", new File(activity.getFilesDir(), "config.json").getPath());
        DartExecutor.Reply reply = call("createVideoWithMusic", args);
        assertEquals("-10001", reply.errorCode);
        // The message is compared with its leading space included.
        assertEquals(" compose invocation failed", reply.errorMessage);
    }

    @Test
    public void composeRenderSetupAfterADestroyRendersWithANewContext() throws Exception {
        // renderCallback is a static field of StarifyVideoManager, hence field.get(null).
        Field field = StarifyVideoManager.class.getDeclaredField("renderCallback");
        field.setAccessible(true);
        AliyunIRenderCallback render = (AliyunIRenderCallback) field.get(null);
        render.onRenderSetup();
        render.onRenderDestroy();
        render.onRenderSetup();
        assertEquals(7, render.onCustomRender(7, 720, 1280, 0));
    }

    private static String base64(String json) {
        // NO_WRAP keeps the encoded text on one line with no line breaks.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private Map<?, ?> upload(String path, String expiration) throws InterruptedException {
        Map<String, Object> args = new HashMap<>();
        args.put("uploadVideoAddress", base64("{\"Endpoint\":\"local\",\"Bucket\":\"b\",\"FileName\":\"v.mp4\"}"));
        // Expiration is the only auth field given. It decides whether the upload is refused as
        // expired, as the second upload test shows.
        args.put("uploadVideoAuth", base64("{\"Expiration\":\"" + expiration + "\"}"));
        args.put("outputVideoPath", path);
        // Flutter takes the platform's channel calls on the main thread only.
        List<Object> onMain = new CopyOnWriteArrayList<>();
        // The handler records arguments only when it runs on the main thread. The assertion below
        // then proves that the completion was delivered there.
        dart.setDartHandler("starify_video", (c, r) -> {
            if (Looper.getMainLooper().isCurrentThread()) onMain.add(c.arguments);
        });
        DartExecutor.Reply reply = call("uploadVideo", args);
        assertTrue(reply.done);
        // uploadVideo answers null at once. The outcome arrives later as an
        // onUploadVideoCompletion call from the platform.
        assertNull(reply.value);
        Map<?, ?> done = awaitInvocation(dart, "starify_video", "onUploadVideoCompletion");
        assertTrue(onMain.contains(done));
        return done;
    }

    @Test
    public void uploadVideoReportsProgressThenCompletion() throws Exception {
        File video = new File(activity.getFilesDir(), "video.mp4");
        Files.write(video.toPath(), new byte[200_000]);
        Map<?, ?> done = upload(video.getPath(), "2999-01-01T00:00:00Z");
        assertEquals(Map.of("success", true, "errCode", 0, "errMsg", "export success!"), done);
        List<MethodCall> calls = dart.invocations("starify_video");
        // A 200_000-byte file is sent in 65536-byte steps, at 65536, 131072, 196608 and 200000
        // bytes. That gives four progress calls, the fourth being 1.0 at index 3, plus the
        // completion: five calls in all.
        assertEquals(5, calls.size());
        assertEquals(Map.of("uploadVideoProgress", 65536 / 200_000f), calls.get(0).arguments);
        assertEquals(Map.of("uploadVideoProgress", 1.0f), calls.get(3).arguments);
    }

    @Test
    public void uploadOfAMissingFileOrWithAnExpiredAuthFails() throws Exception {
        Map<?, ?> done = upload(new File(activity.getFilesDir(), "gone.mp4").getPath(), "2999-01-01T00:00:00Z");
        assertEquals(false, done.get("success"));
        // A missing file reports the string code "FileNotExist", while an expired token reports
        // the number -1.
        assertEquals("FileNotExist", done.get("errCode"));

        File video = new File(activity.getFilesDir(), "video.mp4");
        Files.write(video.toPath(), new byte[10]);
        // A fresh activity and executor are needed so that the first upload's recorded completion
        // does not satisfy awaitInvocation for the second upload.
        setUp();
        done = upload(video.getPath(), "2020-01-01T00:00:00Z");
        assertEquals(Map.of("success", false, "errCode", -1, "errMsg", "token expired!"), done);
    }
}
