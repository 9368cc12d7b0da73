/*
 * Each Dart call arrives through the method channel handled by this object; getPlayer returns
 * this, so the LvbPlayer operations here drive one native player. The player stays null until a
 * startPlay succeeds, and only startPlay and isPlaying work without it. Engine callbacks are
 * posted to the main thread as maps, and dispose releases the player, the render view and both
 * channel hooks.
 */
package com.dalvevex.lvb.play

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.player.core.BBMediaManager
import com.player.core.BBMediaPlayer
import com.player.core.BBMediaPlayerEvent
import com.player.core.Constants
import com.player.core.MediaSourceInfo
import com.player.core.MediaTrackInfo
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The live player view: a BBMediaPlayer made through the engine's BBMediaManager on the first
 * startPlay, its render view shown in the lvb_live_player layout, and its events sent as maps
 * (keyed by "type") to the view's event channel.
 */
class LvbLivePlayerView(
    private val context: Context,
    viewId: Int, messenger: BinaryMessenger, value: Double
) : LvbPlayerView(context, viewId, messenger, value), LvbPlayer, BBMediaPlayerEvent {

    /**
     * Created once per view and handed to the player through setPreview, so a switched stream
     * keeps rendering into the same texture view.
     */
    private val renderView = BBMediaPlayer.CreateTextureView(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until the first successful startPlay, and again after dispose.
     */
    private var player: BBMediaPlayer? = null

    init {
        (getView() as ViewGroup).addView(renderView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        getMethodChannel().setMethodCallHandler(this)
        getEventChannel().setStreamHandler(object : EventChannel.StreamHandler {
            // The stored sink is what send reaches; onCancel clears it so later events are dropped
            // instead of sent to a closed stream.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) = setEventSink(events)
            override fun onCancel(arguments: Any?) = setEventSink(null)
        })
    }

    override fun getPlayer(): LvbPlayer = this

    /** Answers -1 (false for isPlaying) while no stream has been started. */
    private fun answer(result: MethodChannel.Result, op: (BBMediaPlayer) -> Any) {
        // The local copy is needed because a mutable property can't be smart-cast; the null check
        // and op then see the same player.
        val p = player
        // Whatever op returns is the answer sent back to Dart.
        result.success(if (p == null) -1 else op(p))
    }

    override fun startPlay(call: MethodCall, result: MethodChannel.Result) {
        val url = call.argument<String>("url")
        var p = player
        if (p == null) {
            // create keeps one manager for the process and ignores the uid after its first call; a
            // null player means the engine is gone or refused the url.
            p = BBMediaManager.create(context.applicationContext, 0).createMediaPlayer(url)
            if (p == null) {
                // player stays null, so a later startPlay tries to create one again.
                result.success(-1)
                return
            }
            // The handler is attached before play, so the first state callbacks already reach
            // send.
            p.setEventHandler(this)
            p.setPreview(renderView)
            player = p
        } else {
            // A second startPlay reuses the player: it stops the current stream and switches it to
            // the new url.
            p.stop()
            p.switchStream(url)
        }
        // play's return value is the answer for both the fresh and the reused player.
        result.success(p.play(0))
    }

    override fun stopPlay(call: MethodCall, result: MethodChannel.Result) = answer(result) { it.stop() }

    override fun pause(call: MethodCall, result: MethodChannel.Result) = answer(result) { it.pause() }

    override fun resume(call: MethodCall, result: MethodChannel.Result) = answer(result) { it.resume() }

    override fun switchStream(call: MethodCall, result: MethodChannel.Result) =
        answer(result) { it.switchStream(call.argument<String>("url")) }

    override fun seekTo(call: MethodCall, result: MethodChannel.Result) =
        answer(result) { it.seekTo(call.argument<Int>("pos") ?: 0) }

    override fun isPlaying(call: MethodCall, result: MethodChannel.Result) {
        // With no player, the null state never equals PLAYER_STATE_PLAYING, so the answer is
        // false.
        result.success(player?.state == Constants.PLAYER_STATE_PLAYING)
    }

    override fun setMute(call: MethodCall, result: MethodChannel.Result) =
        answer(result) { it.setMute(call.argument<Boolean>("mute") ?: false) }

    override fun setRenderMode(call: MethodCall, result: MethodChannel.Result) =
        answer(result) { it.setRenderMode(call.argument<Int>("mode") ?: Constants.VIDEO_RENDER_FIT) }

    /** Releases the player and the render view; a second dispose does nothing more. */
    override fun dispose() {
        player?.destroy()
        // Clearing the field after destroy makes answer and isPlaying treat the view as having no
        // player.
        player = null
        BBMediaPlayer.ReleaseRenderView(renderView)
        // Removing both handlers stops Dart calls and stream listens from reaching this view.
        getMethodChannel().setMethodCallHandler(null)
        getEventChannel().setStreamHandler(null)
        // A send already posted then finds no sink and drops its event.
        setEventSink(null)
    }

    // Player callbacks come from the engine's thread; the sink is used on the main thread.
    private fun send(vararg data: Pair<String, Any?>) {
        // The sink is read when the runnable runs, not when the event arrives, so a sink cleared
        // in between drops that event.
        mainHandler.post { getEventSink()?.success(hashMapOf(*data)) }
    }

    override fun onStateChanged(player: BBMediaPlayer, newPlayerState: Int) =
        send("type" to "onStateChanged", "state" to newPlayerState)

    override fun onEvent(player: BBMediaPlayer, eventId: Int, eventArg: Int) =
        send("type" to "onEvent", "event" to eventId, "error" to eventArg)

    override fun onCurrentPositionUpdate(player: BBMediaPlayer, position: Int, loadingPosition: Int) =
        send("type" to "onCurrentPositionUpdate", "position" to position, "loadingPosition" to loadingPosition)

    override fun onLoadingProgress(player: BBMediaPlayer, loadingProgress: Float) =
        send("type" to "onLoadingProgress", "progress" to loadingProgress)

    override fun onMediaSourceChanged(player: BBMediaPlayer, sourceInfo: MediaSourceInfo) =
        send("type" to "onMediaSourceChanged", "url" to sourceInfo.url, "duration" to sourceInfo.duration)

    override fun onTrackChanged(player: BBMediaPlayer, trackInfo: MediaTrackInfo) =
        send("type" to "onTrackChanged", "trackType" to trackInfo.type, "index" to trackInfo.index)
}
