/*
 * Builds a player texture view for each Flutter platform view request, wraps it with the view id
 * and creation arguments, and registers it with the plugin under that id.
 */
package com.dalvevex.player;

import android.content.Context;
import android.view.TextureView;

import com.player.core.BBMediaPlayer;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.Map;

public class PlayerViewFactory extends PlatformViewFactory {
    private final BBPlayerPlugin callback;

    public PlayerViewFactory(MessageCodec<Object> createArgsCodec, BBPlayerPlugin callback) {
        super(createArgsCodec);

        this.callback = callback;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Map creationParams = new HashMap<String, String>();

        // When args is null or not a map, the creation params stay an empty map.
        if (args instanceof Map) {
            creationParams = (Map) args;
        }

        TextureView textureView = BBMediaPlayer.CreateTextureView(context);
        BBPlayerTextureView view = new BBPlayerTextureView(textureView, viewId, creationParams);
        callback.registerView(textureView, viewId);
        return view;
    }
}
