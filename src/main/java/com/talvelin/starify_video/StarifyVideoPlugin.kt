/*
 * Registers the starify_video method channel and a platform-view factory, and passes the channel
 * and context to StarifyVideoManager. Each Dart call is dispatched by reflection to the manager
 * method of the same name taking one Params, looked up once and cached by name. The manager method
 * sends its own reply; failures are answered here on the main looper, unknown or inaccessible
 * methods as not implemented and thrown exceptions as error -1.
 */
package com.talvelin.starify_video

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/** StarifyVideoPlugin */
class StarifyVideoPlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel: MethodChannel
  private lateinit var context : Context
  /**
   * Cache of reflected methods by call name; a failed lookup is not cached, so it is retried on
   * each call.
   */
  private val methodHashMap=HashMap<String,Method>()
  private val mUIHandler by lazy { Handler(Looper.getMainLooper()) }


  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    VideoUtil.log("StarifyVideoPlugin onAttachedToEngine")
    context=flutterPluginBinding.applicationContext
    // Set before the handler is registered, since manager methods read this lateinit context.
    StarifyVideoManager.context=flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "starify_video")
    channel.setMethodCallHandler(this)
    StarifyVideoManager.channel=channel

    flutterPluginBinding.platformViewRegistry.registerViewFactory("starify/starify_video_view", StarifyVideorViewFactory(flutterPluginBinding.binaryMessenger,this))

  }


  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    VideoUtil.log("StarifyVideoPlugin onDetachedFromEngine")
    // Only the handler is cleared; the manager keeps its channel and context.
    channel.setMethodCallHandler(null)

  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    VideoUtil.log("[DartCall] [" + call.method + "] args=" + call.arguments)
    try {
      var method = methodHashMap[call.method]
      if (method == null) {
        // Private manager members are found too, but invoking them throws IllegalAccessException,
        // which is answered as not implemented.
        method = StarifyVideoManager::class.java.getDeclaredMethod(call.method, Params::class.java)
        methodHashMap[call.method] = method
      }

      method.invoke(StarifyVideoManager, Params(call, result))
    } catch (e: NoSuchMethodException) {
      VideoUtil.log("[DartCall] [NoSuchMethodException] [" + call.method + "] $ " + e.message)
      mUIHandler.post { result.notImplemented() }
    } catch (e: IllegalAccessException) {
      VideoUtil.log("[DartCall] [IllegalAccessException] [" + call.method + "] $ " + e.message)
      mUIHandler.post { result.notImplemented() }
    } catch (e: InvocationTargetException) {
      VideoUtil.log("[DartCall] [InvocationTargetException] [" + call.method + "] $ " + e.message)
      // targetException is the exception thrown inside the manager method, not the reflection
      // wrapper.
      mUIHandler.post { result.error("-1", "[StarifyVideoPlugin method Exception]", e.targetException.toString()) }
    } catch (e: Throwable) {
      mUIHandler.post { result.error("-1", "[StarifyVideoPlugin method Exception]", e.toString()) }

    }

  }

}
