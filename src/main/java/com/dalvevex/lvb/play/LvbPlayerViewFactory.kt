package com.dalvevex.lvb.play

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Makes a LvbLivePlayerView for each view Dart creates; a numeric creation argument is its value.
 */
class LvbPlayerViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        LvbLivePlayerView(context, viewId, messenger, (args as? Number)?.toDouble() ?: 0.0)
}
