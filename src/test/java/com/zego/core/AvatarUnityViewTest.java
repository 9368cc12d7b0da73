/*
 * Checks AvatarUnityView's surface handling. After init, UnityPlayerManager's main surface must be
 * ready. Each SurfaceTexture the view receives appears as a UnityPlayer display surface; a size
 * change replaces that surface, and destroying the texture invalidates it and releases the
 * texture.
 */
package com.zego.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvatarUnityViewTest {
    /**
     * Looks through display indices 1 to 7 for a surface whose shadow wraps the given texture. It
     * returns null if none matches, and index 0 is never searched.
     */
    private static Surface displaySurface(SurfaceTexture texture) {
        UnityPlayer player = UnityPlayerManager.getInstance().getUnityPlayer();
        for (int i = 1; i < 8; i++) {
            Surface surface = player.getDisplaySurface(i);
            if (surface != null && shadowOf(surface).getSurfaceTexture() == texture) return surface;
        }
        return null;
    }

    @Test
    public void theMainSurfaceIsReadyAndDisplaySurfacesAreReleasedOnceUnityDropsThem() {
        AvatarUnityView view = new AvatarUnityView(Robolectric.buildActivity(Activity.class).setup().get());
        view.init("");
        assertTrue(UnityPlayerManager.getInstance().isMainSurfaceReady());

        boolean[] released = new boolean[1];
        SurfaceTexture texture = new SurfaceTexture(0) {
            @Override
            public void release() {
                released[0] = true;
                super.release();
            }
        };
        view.onSurfaceTextureAvailable(texture, 64, 64);
        Surface first = displaySurface(texture);
        // A size change must leave the first surface invalid and a new one valid for the same
        // texture.
        view.onSurfaceTextureSizeChanged(texture, 32, 32);
        Surface second = displaySurface(texture);
        assertFalse(first.isValid());
        assertTrue(second.isValid());

        // Destroying the texture invalidates its surface and must reach release, which the
        // override records.
        view.onSurfaceTextureDestroyed(texture);
        assertFalse(second.isValid());
        assertTrue(released[0]);
    }
}
