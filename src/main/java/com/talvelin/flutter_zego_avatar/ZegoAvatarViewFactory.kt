/*
 * Builds the platform view for each Flutter view request: a creation map with a character_data key
 * gets ZegoAvatarPlatView, and anything else, including null or non-map args, gets
 * StarifyAvatarPlatView.
 */
package com.talvelin.flutter_zego_avatar

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ZegoAvatarViewFactory(
    private val messenger: BinaryMessenger,
    private val zegoAvatarPlugin: FlutterZegoAvatarPlugin
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // The safe cast turns non-map args into null instead of throwing.
        val creationParams = args as? Map<*, *>
        // A map carrying character_data is for the fuller ZegoAvatarPlatView.
        if (creationParams?.containsKey("character_data") == true) {
            return ZegoAvatarPlatView(context, messenger, viewId, creationParams, zegoAvatarPlugin)
        }
        return StarifyAvatarPlatView(context, messenger, viewId, creationParams, zegoAvatarPlugin)
    }
}
