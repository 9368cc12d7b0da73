/*
 * Exposes its surfaceView field as a Flutter platform view and returns that field whenever Flutter
 * asks for the view.
 */
package com.dalvevex.player;

import android.view.SurfaceView;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

public class PlayerSurfaceView implements PlatformView {
    SurfaceView surfaceView;

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void dispose() {
    }
}
