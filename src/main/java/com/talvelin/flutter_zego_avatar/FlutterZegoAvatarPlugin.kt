/*
 * Bridges Flutter to the avatar implementation. On engine attach it initializes ZegoAvatarImpl
 * with the application context, opens a method channel and an event channel, and registers a
 * platform-view factory that receives this plugin. Each Dart call is resolved by name through a
 * cached reflection lookup and invoked with a Params carrying the call and its result, so the
 * implementation replies to Dart itself. Activity callbacks keep the implementation's activity set
 * only while one is attached. While Dart listens, the event sink is handed to
 * ExpressionEventHandler, and failures are answered on the main thread.
 */
package com.talvelin.flutter_zego_avatar

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.HashMap

class FlutterZegoAvatarPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    StreamHandler {
    private lateinit var context: Context
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Caches Method lookups by call name so reflection runs once per distinct method; only
     * successful lookups are stored, so an unknown name is looked up again on every call.
     */
    private val methodHashMap = HashMap<String, Method>()
    /**
     * Reflection targets the runtime class of this instance, so dispatchable methods must be
     * declared on that class itself, not inherited.
     */
    private val avatarImpl: ZegoAvatarInterface = ZegoAvatarImpl
    /**
     * Created on first use; error replies are posted through it so they reach result on the main
     * looper.
     */
    private val mUIHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        ZegoUtils.logD("ZegoAvatar","ZegoAvatarPlugin onAttachedToEngine")
        context = flutterPluginBinding.applicationContext
        avatarImpl.init(context)

        // These channel and view-type names must match the ones the Dart side uses, or calls and
        // events never arrive.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.zego.im/flutter_zego_avatar")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "plugins.zego.im/surface_view_handler")
        eventChannel.setStreamHandler(this)

        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "plugins.zego.im/zego_avatar_view",
            ZegoAvatarViewFactory(flutterPluginBinding.binaryMessenger, this)
        )
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        avatarImpl.activity = binding.activity
    }

    /**
     * Cleared so the implementation holds no activity until the reattach callback supplies the new
     * one.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        // This call will be followed by onReattachedToActivityForConfigChanges().
        avatarImpl.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        avatarImpl.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        avatarImpl.activity = null
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /** Dispatches a Dart call by reflection to the avatarImpl method of the same name, taking a Params. */
    override fun onMethodCall(call: MethodCall, result: Result) {
        ZegoUtils.logD("ZegoAvatar","[DartCall] [" + call.method + "]")

        try {
            var method: Method? = methodHashMap[call.method]
            if (null == method) {
                // Only a method taking exactly one Params argument matches; any other signature
                // throws NoSuchMethodException and Dart gets notImplemented.
                method = avatarImpl.javaClass.getDeclaredMethod(
                    call.method,
                    Params::class.java
                )
                methodHashMap[call.method] = method
            }
            // initConfig is the only call that gets a ZegoConfig; every other method receives
            // Params with a null config.
            when (call.method) {
                "initConfig" -> {

                    // A missing app_id or app_sign makes `!!` throw NullPointerException, which
                    // the Throwable branch reports as error code -1.
                    val appID = call.argument<Int>("app_id")!!
                    val appSign = call.argument<String>("app_sign")!!

                    method!!.invoke(avatarImpl, Params(call, result, ZegoConfig(appID, appSign)))
                }
                else -> {
                    // The invoked method must answer through result itself; nothing here replies
                    // on success.
                    method!!.invoke(avatarImpl, Params(call, result))
                }
            }
        } catch (e: NoSuchMethodException) {
            ZegoUtils.logE("ZegoAvatar","[DartCall] [NoSuchMethodException] [" + call.method + "] $ "+ e.message,e)
            // Result must be answered on the platform main thread, hence the post instead of a
            // direct call.
            mUIHandler.post { result.notImplemented() }
        } catch (e: IllegalAccessException) {
            ZegoUtils.logE("ZegoAvatar","[DartCall] [IllegalAccessException] [" + call.method + "] $ " + e.message,e)
            mUIHandler.post { result.notImplemented() }
        } catch (e: InvocationTargetException) {
            ZegoUtils.logE("ZegoAvatar","[DartCall] [InvocationTargetException] [" + call.method + "] $ " + e.message,e)
            // Reports the exception thrown inside the invoked method, not the reflection wrapper,
            // in the error details.
            mUIHandler.post { result.error("-1", "[ZegoAvatarPlugin method Exception]", e.targetException.toString()) }
        } catch (throwable: Throwable) {
            // Catches everything else, including the NullPointerException from a missing
            // initConfig argument, without logging it.
            mUIHandler.post { result.error("-1", "[ZegoAvatarPlugin method Exception]", throwable.toString()) }
        }
    }


    override fun onListen(arguments: Any?, events: EventSink?) {
        ZegoUtils.logE("ZegoAvatar", "onListen:aaaaa")
        // Hands the sink to ExpressionEventHandler; onCancel takes it back.
        ExpressionEventHandler.eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        ExpressionEventHandler.eventSink = null
    }
}
