/*
 * Lists the player operations that Dart method calls map to. Each takes the call for its arguments
 * and must answer through the Result.
 */
package com.dalvevex.lvb.play

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The player a LvbPlayerView hands its channel calls to; each operation answers its Result.
 */
interface LvbPlayer {
    /**
     * In LvbLivePlayerView this is the only operation that creates the native player; the others
     * answer -1 (isPlaying, false) until it has succeeded.
     */
    fun startPlay(call: MethodCall, result: MethodChannel.Result)
    fun stopPlay(call: MethodCall, result: MethodChannel.Result)
    fun pause(call: MethodCall, result: MethodChannel.Result)
    fun resume(call: MethodCall, result: MethodChannel.Result)
    fun switchStream(call: MethodCall, result: MethodChannel.Result)
    fun seekTo(call: MethodCall, result: MethodChannel.Result)
    fun isPlaying(call: MethodCall, result: MethodChannel.Result)
    fun setMute(call: MethodCall, result: MethodChannel.Result)
    fun setRenderMode(call: MethodCall, result: MethodChannel.Result)
}
