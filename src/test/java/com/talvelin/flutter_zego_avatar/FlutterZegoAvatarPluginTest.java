/*
 * Exercises the zego avatar plugin through MainActivity's Flutter engine. Calls go out with
 * DartExecutor.callMethod on the plugin channel or on a per-view channel
 * "plugins.zego.im/surface_view_<id>", and the main looper is idled so the replies are filled in.
 * The tests cover the service calls, the event channel's sink, the two platform-view kinds that
 * PlatformViewsController creates from the view arguments, and screenshot capture. Capture uses an
 * avatar view swapped in by reflection, because no frame is rendered.
 */
package com.talvelin.flutter_zego_avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.ixnorix.dalvevex.android.MainActivity;
import com.zego.avatar.ZegoAvatarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

@RunWith(RobolectricTestRunner.class)
public class FlutterZegoAvatarPluginTest {
    private static final String CHANNEL = "plugins.zego.im/flutter_zego_avatar";
    private static final String VIEW = "plugins.zego.im/zego_avatar_view";

    private MainActivity activity;
    private FlutterEngine engine;
    private DartExecutor dart;

    @Before
    public void setUp() {
        // A fresh activity and engine for each test, so state left by one test's views and plugins
        // does not carry over.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        dart = engine.getDartExecutor();
    }

    /**
     * The handler may answer through tasks posted to the main looper, so idling before returning
     * lets the reply be complete.
     */
    private DartExecutor.Reply call(String channel, String method, Object args) {
        DartExecutor.Reply reply = dart.callMethod(channel, method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void serviceCallsReachTheSdk() {
        // The answer starts with the appSign value followed by a colon.
        String auth = (String) call(CHANNEL, "getAuthInfo", Map.of("appSign", "com.havefun.android")).value;
        assertTrue(auth, auth.startsWith("com.havefun.android:"));

        // Both keys give a stored ZegoConfig; without app_sign the answer is error "-1", and
        // without app_id the error details arrive as a String.
        assertTrue(call(CHANNEL, "initConfig", Map.of("app_id", 7, "app_sign", "sign")).done);
        assertEquals(new ZegoConfig(7, "sign"), ZegoAvatarImpl.INSTANCE.zegoConfig);
        assertEquals("-1", call(CHANNEL, "initConfig", Map.of("app_id", 7)).errorCode);
        Object details = call(CHANNEL, "initConfig", Map.of("app_sign", "sign")).errorDetails;
        assertTrue(String.valueOf(details), details instanceof String); // the codec encodes no Throwable

        // Four entries; the two checked paths sit under filesDir/assets.
        Map<?, ?> res = (Map<?, ?>) call(CHANNEL, "initInnerRes", null).value;
        String files = activity.getFilesDir().getAbsolutePath();
        assertEquals(files + "/assets/interact_res/", res.get("interactResPath"));
        assertEquals(files + "/assets/unity_res/AssetBundles/", res.get("unityBundlePath"));
        assertEquals(4, res.size());

        // With no activity attached, initAvatarService answers success false with code 10; once
        // reattached, it answers code 0 with "zego init failed!".
        engine.getPlugins().detachFromActivity();
        Map<?, ?> noActivity = (Map<?, ?>) call(CHANNEL, "initAvatarService", Map.of("license", "x")).value;
        assertEquals(false, noActivity.get("success"));
        assertEquals(10, noActivity.get("code"));
        engine.getPlugins().attachToActivity(activity);
        assertEquals(Map.of("success", false, "code", 0, "msg", "zego init failed!"),
                call(CHANNEL, "initAvatarService", Map.of("license", "x")).value);

        // Unknown methods answer notImplemented; release clears the singleton's context.
        assertTrue(call(CHANNEL, "noSuchMethod", null).notImplemented);
        call(CHANNEL, "release", null);
        assertNull(ZegoAvatarImpl.INSTANCE.getContext());
    }

    @Test
    public void theEventChannelHandsItsSinkToTheExpressionHandler() {
        // Listening hands the event sink to ExpressionEventHandler and cancelling clears it again.
        DartExecutor.Events events = dart.listen("plugins.zego.im/surface_view_handler", null);
        assertSame(events, ExpressionEventHandler.INSTANCE.getEventSink());
        dart.cancel("plugins.zego.im/surface_view_handler", null);
        assertNull(ExpressionEventHandler.INSTANCE.getEventSink());
    }

    @Test
    public void viewsWithoutAModelStillAnswerAndAModelStopsAtTheInitGate() throws Exception {
        call(CHANNEL, "initAvatarService", Map.of("license", "x")); // refused, as always
        PlatformViewsController views = engine.getPlatformViewsController();
        // The arguments choose the class: expressionDetect gives a StarifyAvatarPlatView,
        // character_data a ZegoAvatarPlatView; view id 1 answers on surface_view_1.
        assertTrue(views.createView(VIEW, 1, Map.of("expressionDetect", false)) instanceof StarifyAvatarPlatView);
        String starify = "plugins.zego.im/surface_view_1";
        assertTrue(call(starify, "pause", null).done);
        assertTrue(call(starify, "resume", null).done);
        assertTrue(call(starify, "reduceAvatar", Map.of("json", "[]")).done);
        assertTrue(call(starify, "nothing", null).notImplemented);
        // no rendered frame to capture: one error answer
        assertTrue(call(starify, "captureScreenshot", Map.of("avatarFilePath", "x.png")).errorCode != null);

        assertTrue(views.createView(VIEW, 2, Map.of("character_data", Map.of(), "sound_driver", true,
                "sound_driver_type", 2)) instanceof ZegoAvatarPlatView);
        String zego = "plugins.zego.im/surface_view_2";
        // 16000 Hz, one channel, 2 samples carried in 4 bytes, 2 bytes per sample.
        Map<String, Object> frame = Map.of("sampleRate", 16000, "channels", 1, "samples", 2, "data", new byte[4]);
        assertTrue(call(zego, "onRecordAudioFrame", frame).done);
        assertTrue(call(zego, "avatarSize", Map.of("size", 40)).done);
        assertTrue(call(zego, "faceShape", Map.of("data", Map.of("property", "p", "value", "1"))).done);
        assertTrue(call(zego, "nothing", null).notImplemented);

        // View 3 has no sound_driver, and its audio frame answers error "-1".
        views.createView(VIEW, 3, Map.of("character_data", Map.of()));
        assertEquals("-1", call("plugins.zego.im/surface_view_3", "onRecordAudioFrame", frame).errorCode);
        // The first views are disposed before the model views are tried.
        views.disposeAll();

        // A model path, given either as headModelPath or inside character_data, makes createView
        // throw "not inited" because the service init was refused.
        File model = new File(activity.getFilesDir(), "model");
        RuntimeException gate = assertThrows(RuntimeException.class,
                () -> views.createView(VIEW, 4, Map.of("headModelPath", model.getPath())));
        assertTrue(gate.getMessage().contains("not inited"));
        gate = assertThrows(RuntimeException.class,
                () -> views.createView(VIEW, 5, Map.of("character_data", Map.of("path", model.getPath()))));
        assertTrue(gate.getMessage().contains("not inited"));
    }

    @Test
    public void aScreenshotAnswersSuccessOnlyWhenItsFileIsWritten() throws Exception {
        PlatformViewsController views = engine.getPlatformViewsController();
        // Both view kinds get a substituted avatar view so that a frame can be captured.
        showsAFrame(views.createView(VIEW, 1, Map.of("expressionDetect", false)));
        showsAFrame(views.createView(VIEW, 2, Map.of("character_data", Map.of())));
        File dir = activity.getFilesDir();
        for (String view : new String[] {"plugins.zego.im/surface_view_1", "plugins.zego.im/surface_view_2"}) {
            // The file name comes from the channel's last character: "1.png" and "2.png".
            File shot = new File(dir, view.substring(view.length() - 1) + ".png");
            assertNull(call(view, "captureScreenshot", Map.of("avatarFilePath", shot.getPath())).errorCode);
            assertTrue(shot.length() > 0);
            // dir/no does not exist, so writing fails and the answer is error "-1".
            assertEquals("-1", call(view, "captureScreenshot", Map.of("avatarFilePath", dir + "/no/x.png")).errorCode);
        }
    }

    /** Robolectric renders no frame: the view's avatar view hands out a small bitmap instead. */
    private void showsAFrame(Object view) throws Exception {
        // Looked up on the view's own class: both view classes must declare zegoAvatarView, or
        // this throws NoSuchFieldException.
        Field field = view.getClass().getDeclaredField("zegoAvatarView");
        field.setAccessible(true);
        field.set(view, new ZegoAvatarView(activity) {
            @Override
            public Bitmap captureScreenshot() {
                return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            }
        });
    }
}
