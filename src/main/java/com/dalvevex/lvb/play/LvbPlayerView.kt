/*
 * Hosts a native live player as a Flutter platform view. It inflates the player layout once and
 * opens a method channel and an event channel, both named with the view id. Flutter method calls
 * are routed by name to the LvbPlayer that a subclass supplies from getPlayer. Subclasses also own
 * teardown through dispose and keep the event sink through the protected accessors.
 */
package com.dalvevex.lvb.play

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.dalvevex.lvb.R
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

abstract class LvbPlayerView(
    context: Context,
    viewId: Int, messenger: BinaryMessenger, value: Double
): PlatformView, MethodChannel.MethodCallHandler {

    private var playerView: View

    private var methodChannel: MethodChannel

    private var eventChannel: EventChannel

    /**
     * Null until a subclass stores one with setEventSink, so anyone who reads it must handle null.
     */
    private var eventSink: EventChannel.EventSink? = null


    init {
        playerView = LayoutInflater.from(context).inflate(R.layout.lvb_live_player, null)
        // The view id suffix gives each view instance its own channel, so calls from two Flutter
        // views never cross; the Dart side must open the same name.
        methodChannel = MethodChannel(messenger, "dalvevex/lvb_player_view_$viewId")
        eventChannel = EventChannel(messenger, "dalvevex/lvb_player_view_event_$viewId")
    }
    override fun getView(): View {
        return playerView
    }

    fun dpToPx(context: Context, dp: Double): Int {
        val density = context.resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel before truncation: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (dp * density + 0.5f).toInt()
    }

    protected fun getEventSink(): EventChannel.EventSink? {
        return eventSink
    }
    protected fun setEventSink(eventSink: EventChannel.EventSink?) {
        this.eventSink = eventSink
    }

    protected fun getEventChannel(): EventChannel {
        return eventChannel
    }

    protected fun getMethodChannel(): MethodChannel {
        return methodChannel
    }

    abstract fun getPlayer(): LvbPlayer

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d("LvbAndroid", "onMethodCall:" + call.method)
        // Each known name passes the untouched call and result to the player, which must then
        // answer result itself.
        when (call.method) {
            "startPlay" -> getPlayer().startPlay(call, result)
            "stopPlay" -> getPlayer().stopPlay(call, result)
            "pause" -> getPlayer().pause(call, result)
            "resume" -> getPlayer().resume(call, result)
            "switchStream" -> getPlayer().switchStream(call, result)
            "seekTo" -> getPlayer().seekTo(call, result)
            "isPlaying" -> getPlayer().isPlaying(call, result)
            "setMute" -> getPlayer().setMute(call, result)
            "setRenderMode" -> getPlayer().setRenderMode(call, result)
            "dispose" -> {
                // Teardown runs first, so Flutter gets its reply only after the view is disposed.
                dispose()
                result.success(null)
            }
            else -> {
                // Any method name not listed above reaches this branch.
                result.notImplemented()
            }
        }
    }

    abstract override fun dispose()
}
