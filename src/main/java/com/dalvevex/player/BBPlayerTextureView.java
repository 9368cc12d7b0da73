/*
 * Exposes a TextureView as a Flutter platform view, optionally giving it rounded corners from a
 * creation parameter. When Flutter disposes the view, the code passes it to the player's release
 * routine.
 */
package com.dalvevex.player;

import android.graphics.Outline;
import android.os.Build;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.player.core.BBMediaPlayer;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

import org.talroro.webrtc.Logging;

public class BBPlayerTextureView implements PlatformView {
    private final TextureView textureView;
    private final int viewId;

    BBPlayerTextureView(TextureView textureView, final int viewId, Map<String, Object> params) {
        this.textureView = textureView;
        this.viewId = viewId;

        // The params map must be non-null. Only a Double value is applied, so a missing key or
        // another numeric type such as Integer leaves the corners square.
        Object radius = params.get("corner_radius");
        if (radius instanceof Double) {
            applyCornerRadius(((Double) radius).floatValue());
        }
    }

    private void applyCornerRadius(final float radius) {
        // Outline providers and clipping to an outline need API 21, so older devices keep square
        // corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textureView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The radius is scaled by screen density on each outline query, so 8 at
                    // density 2.0 gives 16 px. The rectangle follows the view's current size.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius * textureView.getResources().getDisplayMetrics().density);
                }
            });
            textureView.setClipToOutline(true);
        }
    }

    @Override
    public View getView() {
        return textureView;
    }

    @Override
    public void dispose() {
        Logging.i("BBPlayerTextureView", "release viewId2:" + this.viewId);
        BBMediaPlayer.ReleaseRenderView(textureView);
    }
}
