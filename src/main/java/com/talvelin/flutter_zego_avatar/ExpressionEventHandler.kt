package com.talvelin.flutter_zego_avatar

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

/**
 * The sink of the expression event channel while Dart listens (null otherwise), and the main
 * thread handler events are sent through.
 */
object ExpressionEventHandler {
    @Volatile
    var eventSink: EventChannel.EventSink? = null

    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
}
