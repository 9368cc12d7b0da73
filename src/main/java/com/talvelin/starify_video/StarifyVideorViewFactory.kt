/*
 * Builds one StarifyVideoPlatView per platform-view id, passing the messenger and plugin along
 * with the creation arguments decoded by the standard codec.
 */
package com.talvelin.starify_video

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class StarifyVideorViewFactory(
    private val messenger: BinaryMessenger,
    private val starifyVideoPlugin: StarifyVideoPlugin
) : PlatformViewFactory(StandardMessageCodec.INSTANCE){
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map become null.
        val creationParams = args as? Map<String?, Any?>
        return StarifyVideoPlatView(context,messenger, viewId, creationParams,starifyVideoPlugin)
    }
}
