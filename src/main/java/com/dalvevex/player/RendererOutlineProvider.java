/*
 * Gives a view a rounded-rectangle outline sized to the view's current bounds. The corner radius
 * is scaled to pixels using the density of the player surface's view, not of the view passed in.
 */
package com.dalvevex.player;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

class RendererOutlineProvider extends ViewOutlineProvider {
    final PlayerSurfaceView playerSurface;
    final float radius;

    RendererOutlineProvider(PlayerSurfaceView playerSurface, float rad) {
        this.playerSurface = playerSurface;
        this.radius = rad;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius * playerSurface.surfaceView.getResources().getDisplayMetrics().density);
    }
}
