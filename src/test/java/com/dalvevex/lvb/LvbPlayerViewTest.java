package com.dalvevex.lvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.ixnorix.dalvevex.android.MainActivity;
import com.player.core.BBMediaManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.talroro.webrtc.RendererCommon.ScalingType;
import org.talroro.webrtc.TextureViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class LvbPlayerViewTest {
    private static final String CH = "dalvevex/lvb_player_view_3";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DartExecutor dart;
    private PlatformViewsController views;
    private ViewGroup layout;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        views = activity.getFlutterEngine().getPlatformViewsController();
        layout = (ViewGroup) views.createView("dalvevex/lvb_player_view", 3, null).getView();
    }

    @After
    public void tearDown() {
        BBMediaManager.destroy();
    }

    private Object value(String method, Object... kv) {
        Map<String, Object> args = kv.length == 0 ? null : Collections.singletonMap((String) kv[0], kv[1]);
        DartExecutor.Reply r = dart.callMethod(CH, method, args);
        assertTrue(r.toString(), r.done && r.errorCode == null && !r.notImplemented);
        return r.value;
    }

    /** Lets the engine's thread run until done holds (at most 10 s). */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail();
    }

    private String media() throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), new byte[160000]);
        return f.getPath();
    }

    @Test
    public void viewPlaysThroughThePlayerAndSendsItsEvents() throws Exception {
        File log = tmp.newFile("engine.log");
        BBMediaManager.create(RuntimeEnvironment.getApplication(), 0).setLogFile(log.getPath());
        DartExecutor.Events events = dart.listen("dalvevex/lvb_player_view_event_3", null);
        TextureViewRenderer renderer = (TextureViewRenderer) layout.getChildAt(0);
        assertEquals(-1, value("pause"));
        assertEquals(0, value("startPlay", "url", media()));
        await(() -> renderer.getLastFrame() != null);
        assertTrue(events.values.contains(Map.of("type", "onStateChanged", "state", 4)));
        assertEquals(true, value("isPlaying"));
        assertEquals(0, value("pause"));
        assertEquals(false, value("isPlaying"));
        assertEquals(0, value("resume"));
        assertEquals(0, value("seekTo", "pos", 2000));
        assertEquals(0, value("setMute", "mute", true));
        assertEquals(0, value("setRenderMode", "mode", 2));
        assertEquals(0, value("switchStream", "url", media()));
        assertEquals(0, value("stopPlay"));
        await(() -> events.values.contains(Map.of("type", "onEvent", "event", 7, "error", 2000)));
        assertSame(ScalingType.SCALE_ASPECT_BALANCED, renderer.getScalingType());

        views.disposeView(3);
        assertTrue(renderer.isReleased());
        assertFalse(dart.hasHandler(CH));
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("destroyed"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertTrue(dart.callMethod(CH, "takeSnapshot", null).notImplemented);
    }
}
