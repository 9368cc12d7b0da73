/*
 * Tests ZegoAvatarView and ZegoCharacter against a shared Unity player under Robolectric. The view
 * picks a hidden placeholder child on emulator hardware and otherwise a Unity-backed child. Its
 * TextureView surface is handed to the player as a numbered display. surfaceArrives imitates the
 * hardware layer delivering that surface, after which a character is entered and renders at a
 * frame rate. Character settings are checked through log lines counted by
 * ZegoAvatarServiceTest.count.
 */
package com.zego.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.zego.avatar.bean.ZegoExpression;
import com.zego.avatar.bean.ZegoRecordConfig;
import com.zego.core.AvatarEmulatorView;
import com.zego.core.AvatarUnityView;
import com.zego.core.UnityPlayerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZegoAvatarViewTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Makes sure the native library is loaded before any view or character touches it.
        ZegoAvatarService.checkLoadedLibrary();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Scans display indices 1 to 7 on the shared player. Comparing the list before and after a
     * surface arrives shows which display a view took.
     */
    private static List<Integer> displaysWithSurface() {
        UnityPlayer player = UnityPlayerManager.getInstance().getUnityPlayer();
        List<Integer> displays = new ArrayList<>();
        for (int i = 1; i < 8; i++) {
            if (player.getDisplaySurface(i) != null) displays.add(i);
        }
        return displays;
    }

    private static TextureView.SurfaceTextureListener surfaceListener(ZegoAvatarView view) {
        // The TextureView is the first child of the view's first child.
        return ((TextureView) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).getSurfaceTextureListener();
    }

    @Test
    public void emulatorGetsThePlaceholderView() {
        // "ranchu" hardware makes the view choose the emulator placeholder, which starts hidden.
        ShadowBuild.setHardware("ranchu");
        ZegoAvatarView view = new ZegoAvatarView(activity);
        assertTrue(view.getChildAt(0) instanceof AvatarEmulatorView);
        assertEquals(View.GONE, view.getChildAt(0).getVisibility());
    }

    /** What the hardware layer does once the shown TextureView is drawn. */
    private static SurfaceTexture surfaceArrives(ZegoAvatarView view) {
        // Runs pending main-looper work, such as layout, before the surface is handed over, so the
        // TextureView's width and height are settled.
        shadowOf(Looper.getMainLooper()).idle();
        TextureView textureView = (TextureView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(texture);
        // Calls the listener by hand, as the hardware layer would once the view is drawn.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, textureView.getWidth(), textureView.getHeight());
        return texture;
    }

    @Test
    public void deviceViewHandsItsSurfaceToUnityAsADisplay() {
        ZegoAvatarView view = new ZegoAvatarView(activity);
        activity.setContentView(view);
        assertTrue(view.getChildAt(0) instanceof AvatarUnityView);
        assertEquals(View.GONE, view.getChildAt(0).getVisibility());
        view.setCharacter(new ZegoCharacter("bundle/model"));

        List<Integer> before = displaysWithSurface();
        SurfaceTexture texture = surfaceArrives(view);
        List<Integer> after = displaysWithSurface();
        after.removeAll(before);
        // Exactly one display gained a surface, and it belongs to this view.
        assertEquals(1, after.size());
        int display = after.get(0);
        UnityPlayer player = UnityPlayerManager.getInstance().getUnityPlayer();
        Surface first = player.getDisplaySurface(display);

        TextureView.SurfaceTextureListener listener = surfaceListener(view);
        listener.onSurfaceTextureSizeChanged(texture, 640, 960);
        assertNotNull(player.getDisplaySurface(display));
        // A size change replaces the display's Surface with a new one instead of keeping the
        // first.
        assertNotSame(first, player.getDisplaySurface(display));

        view.pause();
        view.resume();
        assertEquals(view.getWidth(), view.captureScreenshot().getWidth());
        listener.onSurfaceTextureDestroyed(texture);
        // Destroying the texture clears the display's surface and drops the frame rate to 0.
        assertNull(player.getDisplaySurface(display));
        assertEquals(0, view.getFPS());
    }

    @Test
    public void characterEntersOnceEverythingIsReadyAndShowsAfterTheSecondFrame() {
        ZegoAvatarView view = new ZegoAvatarView(activity);
        activity.setContentView(view);
        AvatarUnityView renderView = (AvatarUnityView) view.getChildAt(0);
        TextureView textureView = (TextureView) renderView.getChildAt(0);
        ZegoCharacter character = new ZegoCharacter("bundle/model");
        int[] shown = new int[1];
        view.setCharacter(character, () -> shown[0]++);
        // setCharacter makes the render view visible at once, but the character is not entered
        // until a surface exists.
        assertEquals(View.VISIBLE, renderView.getVisibility());
        assertEquals(0, view.getFPS()); // no surface yet, so not entered

        surfaceArrives(view);
        // Once the surface arrives the character runs at 30 fps. The shown callback fires only
        // after the main looper is idled, exactly once, with the texture fully opaque.
        assertEquals(30, view.getFPS());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown[0]);
        assertEquals(1f, textureView.getAlpha(), 0f);

        view.pause();
        // pause stops rendering (0 fps) and resume restores 30.
        assertEquals(0, view.getFPS());
        view.resume();
        assertEquals(30, view.getFPS());

        // removeCharacter returns the same character, hides the render view, sets the character's
        // fps to 0 and makes the texture transparent again.
        assertSame(character, view.removeCharacter());
        assertEquals(View.GONE, renderView.getVisibility());
        assertEquals(0, character.getFPS());
        assertEquals(0f, textureView.getAlpha(), 0f);
    }

    @Test
    public void characterPropertiesAndExpressionsReachTheEngine() {
        ZegoAvatarService.enableLog(true);
        ZegoCharacter character = new ZegoCharacter("bundle/model");
        character.setProperty("hair", 1.5f);
        character.setProperty("eyes", "blue");
        // The kept count is the number of distinct properties held. hair gives 1, eyes makes 2,
        // and setting hair again replaces its value without adding a key, so the second hair line
        // also reports 2.
        character.setProperty("hair", "2");
        character.setViewport(com.zego.avatar.bean.ZegoAvatarViewState.head);
        // The head viewport is logged as "viewport 2", and a size of 60 as "camera radius 60".
        character.setAvatarSize(60);
        ZegoExpression expression = new ZegoExpression();
        expression.angleY = 12f;
        // Index 24 of the expressions is logged as jawOpen. angleY lands in the second of the
        // three logged angles, giving "0.00,12.00,0.00".
        expression.expressions[24] = 0.7f;
        character.setExpression(expression);

        assertEquals(1, ZegoAvatarServiceTest.count("zego-avatar", "property hair=1.5 (1 kept)"));
        assertEquals(1, ZegoAvatarServiceTest.count("zego-avatar", "property hair=2 (2 kept)"));
        assertEquals(1, ZegoAvatarServiceTest.count("zego-avatar", "viewport 2"));
        assertEquals(1, ZegoAvatarServiceTest.count("zego-avatar", "camera radius 60"));
        assertEquals(1, ZegoAvatarServiceTest.count("zego-avatar", "angles 0.00,12.00,0.00 jawOpen 0.70"));
    }

    @Test
    public void recordingWithoutEncodersIsRefusedByTheCapabilityCheck() {
        ZegoAvatarView view = new ZegoAvatarView(activity);
        int[] code = new int[1];
        // The capability check refuses the start. startRecord returns false and the callback
        // receives RecordingCapabilitiesFailed.
        boolean started = view.startRecord(new ZegoRecordConfig(activity.getFilesDir() + "/a.webm", 1, false, 0),
                (errorCode, msg) -> code[0] = errorCode);
        assertEquals(false, started);
        assertEquals(ZegoAvatarErrorCode.RecordingCapabilitiesFailed.getErrorCode(), code[0]);
        // Stopping after a refused start is expected to complete without throwing.
        view.stopRecord(null);
    }
}
