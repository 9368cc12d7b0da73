/*
 * Hosts a ZEGO avatar view inside a Flutter platform view and drives it from Dart over a method
 * channel that belongs to one view. Construction reads the creation params and builds a character
 * from a model path. It applies the stored makeup and face-shape properties, then chooses camera
 * expression tracking (move == 1) or sound driving. Each incoming call is dispatched by reflection
 * to the same-named method taking (MethodCall, Result), which edits the character, feeds custom
 * audio, controls rendering or recording, or saves a screenshot. Detection started in init or
 * resume sets a flag that dispose reads.
 */
package com.talvelin.flutter_zego_avatar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.view.View

import com.zego.avatar.AudioDataDelegate
import com.zego.avatar.IZegoInteractEngine
import com.zego.avatar.ZegoAvatarService
import com.zego.avatar.ZegoAvatarView
import com.zego.avatar.ZegoCharacter
import com.zego.avatar.bean.ZegoExpression
import com.zego.avatar.bean.ZegoExpressionDetectMode

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Method

class ZegoAvatarPlatView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    creationParams: Map<*, *>?,
    zegoAvatarPlugin: FlutterZegoAvatarPlugin
) :
    PlatformView, MethodChannel.MethodCallHandler {
    private val zegoAvatarView: ZegoAvatarView = ZegoAvatarView(context)
    private var mHandler: Handler = Handler()
    private var mZegoCharacter: ZegoCharacter? = null

    /**
     * 表情检测的数据源
     */
    private val mMode = ZegoExpressionDetectMode.Camera
    /**
     * Assigned only in the move branch or the sound-driver branch of init; otherwise it stays null
     * and the start/stop detection calls do nothing.
     */
    private var mZegoInteractEngine: IZegoInteractEngine? = null
    private val channel: MethodChannel
    /**
     * Set to true by the camera branch of init and by resume; nothing sets it back to false.
     */
    private var mStartDetectExpression = false
    /**
     * Non-null only when sound_driver_type is 2; onRecordAudioFrame rejects every other case.
     */
    private var audioDataDelegate: AudioDataDelegate? = null


    init {
        // The channel name embeds viewId, so each view gets its own channel; viewId 3 gives
        // "plugins.zego.im/surface_view_3", and Dart must use the same id.
        channel = MethodChannel(messenger, "plugins.zego.im/surface_view_${viewId}")

        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView init creationParams->${creationParams}")
        ZegoUtils.logD(
            "ZegoAvatar",
            "ZegoAvatarPlatView init AvatarResMgr.interactResPath->${AvatarResMgr.interactResPath}"
        )
        ZegoUtils.logD(
            "ZegoAvatar",
            "ZegoAvatarPlatView init isHardwareAccelerated->${zegoAvatarView.isHardwareAccelerated}"
        )
        val characterData = creationParams?.get("character_data")
        // A missing or non-map character_data gives null, so no character, makeup or face shape is
        // applied.
        val zegoJson = if (characterData is Map<*, *>) {
            ZegoCharacterJson.fromMap(characterData)
        } else {
            null
        }
        val path = zegoJson?.path
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView init modelPath=${path}")
        // Without a path no character exists, and every later mZegoCharacter?. call, including the
        // reflective handlers, silently does nothing.
        if (path != null){
            mZegoCharacter = ZegoAvatarService.createCharacter(path)
            // Starting size is 60; the avatarSize channel method can change it later.
            mZegoCharacter?.setAvatarSize(60)
        }
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView init mZegoCharacter=${mZegoCharacter}")
        ZegoUtils.logD(
            "ZegoAvatar",
            "ZegoAvatarPlatView init beautyMakeup?.size=${zegoJson?.beautyMakeup?.size}"
        )
        // Makeup is applied before face shape, so if both lists set the same property the
        // face-shape value is the one left.
        zegoJson?.beautyMakeup?.let {
            for (item in it) {
                ZegoUtils.logD(
                    "ZegoAvatar",
                    "ZegoAvatarPlatView init setProperty ${item.property} = ${item.value}"
                )
                mZegoCharacter?.setProperty(item.property, item.value)
            }
        }
        zegoJson?.faceShape?.let {
            for (item in it) {
                ZegoUtils.logD(
                    "ZegoAvatar",
                    "ZegoAvatarPlatView init setProperty ${item.property} = ${item.value}"
                )
                mZegoCharacter?.setProperty(item.property, item.value)
            }
        }

        channel.setMethodCallHandler(this)
        // The character is attached to the view only after all stored properties are set.
        mZegoCharacter?.let { zegoAvatarView.setCharacter(it) }

        val move = creationParams?.get("move")
        // The comparison is against Int 1, so any other value or type, such as true, falls through
        // to the sound-driver branch.
        if (move == 1) {
            mZegoInteractEngine = ZegoAvatarService.getInteractEngine()
            ZegoUtils.logD(
                "ZegoAvatar",
                "ZegoAvatarPlatView use Video follow-up engine=${mZegoInteractEngine}"
            )
            mStartDetectExpression = true
            // The callback runs for each detected expression and updates the character. Non-null
            // expressions are also sent to Dart as JSON, posted through the main handler so the
            // event sink is called on the main thread.
            mZegoInteractEngine?.startDetectExpression(mMode) { expression ->
                mZegoCharacter?.setExpression(expression)
                // 将表情数据转发给 Flutter 端
                if (ExpressionEventHandler.eventSink != null && expression != null) {
                    ExpressionEventHandler.mainHandler.post {
                        ExpressionEventHandler.eventSink?.success(expression.expressionToJson())
                    }
                }
            }
        } else {
            val soundDriver = creationParams?.get("sound_driver")
            // Only a Boolean true turns on sound driving; any other value leaves the engine null.
            if (soundDriver != null && soundDriver == true) {
                //使用声音驱动
                val soundDriverType = creationParams["sound_driver_type"]
                if (soundDriverType != null) {
                    // Type 1 and any unknown type leave audioDataDelegate null, so no custom
                    // delegate is set.
                    when (soundDriverType) {
                        1 -> {
                            //使用扬声器声音驱动
                        }
                        2 -> {
                            //使用自定义声音驱动
                            audioDataDelegate = BBAudioDelegate()
                        }
                    }
                }
                // The engine is fetched for every sound-driver type, but a custom delegate is
                // attached only for type 2.
                mZegoInteractEngine = ZegoAvatarService.getInteractEngine()
                ZegoUtils.logD(
                    "ZegoAvatar",
                    "ZegoAvatarPlatView use SoundDriver soundDriverType=${soundDriverType} engine=${mZegoInteractEngine}"
                )
                if (audioDataDelegate != null) {
                    mZegoInteractEngine?.setCustomAudioDelegate(audioDataDelegate!!)
                }
            }
        }
    }

    override fun getView(): View {
        return zegoAvatarView
    }

    @SuppressLint("NewApi")
    override fun onInputConnectionLocked() {
        super.onInputConnectionLocked()
    }

    @SuppressLint("NewApi")
    override fun onInputConnectionUnlocked() {
        super.onInputConnectionUnlocked()
    }

    override fun onFlutterViewAttached(flutterView: View) {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView onFlutterViewAttached ")
        super.onFlutterViewAttached(flutterView)
    }

    override fun onFlutterViewDetached() {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView onFlutterViewDetached ")
        super.onFlutterViewDetached()
    }

    /**
     * Removes the character, stops detection if the flag is set, then unregisters the handler so
     * later channel calls no longer reach this instance.
     */
    override fun dispose() {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView dispose ")
        zegoAvatarView.removeCharacter()
        // Detection started in init or by resume is stopped here; pause stops it without checking
        // this flag.
        if (mStartDetectExpression) {
            //结束表情检测
            ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView stopDetectExpression ")
            mZegoInteractEngine?.stopDetectExpression()
        }
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Audio frame calls skip logging; every other call logs its name and arguments.
        if (call.method != "onRecordAudioFrame") {
            ZegoUtils.logD(
                "ZegoAvatar",
                "ZegoAvatarPlatView onMethodCall [${call.method}}]->${call.arguments}}"
            )
        }

        // 通过反射按方法名分发调用
        var method: Method? = null
        // Any declared method whose name matches is chosen, first match first. A call naming a
        // method with a different signature, such as dispose, fails in invoke and is answered with
        // an error.
        val methods = this::class.java.declaredMethods
        for (m in methods) {
            if (m.name == call.method) {
                method = m
                break
            }
        }

        if (method != null) {
            try {
                // The invoked method must answer through result itself; nothing is sent here on
                // success.
                method.invoke(this, call, result)
                return
            } catch (e: Exception) {
                e.printStackTrace()
                result.error(e.toString(), null, null)
                return
            }
        }
        // Reached only when no declared method has the requested name.
        result.notImplemented()
    }

    private fun avatarSize(call: MethodCall, result: MethodChannel.Result) {
        val size = call.argument<Int>("size")
        // A missing size throws here and reaches Dart as an error through onMethodCall.
        mZegoCharacter?.setAvatarSize(size!!)
        result.success(null)
    }

    private fun beautyMakeup(call: MethodCall, result: MethodChannel.Result) {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView beautyMakeup data=${call.arguments}")
        val data = call.argument<Map<*, *>>("data")
        // If fromMap returns null, nothing is changed but the call still reports success; the same
        // holds for expression and faceShape.
        val beautyMakeup = BeautyMakeup.fromMap(data)
        if (beautyMakeup != null) {
            ZegoUtils.logD(
                "ZegoAvatar",
                "ZegoAvatarPlatView beautyMakeup name=${beautyMakeup.name} | setProperty ${beautyMakeup.property} = ${beautyMakeup.value}"
            )
            mZegoCharacter?.setProperty(beautyMakeup.property, beautyMakeup.value)
        }

        result.success(null)
    }

    private fun expression(call: MethodCall, result: MethodChannel.Result) {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView expression data=${call.arguments}")
        val data = call.argument<Map<*, *>>("data")
        val expression = Expression.fromMap(data)
        if (expression != null) {
            ZegoUtils.logD(
                "ZegoAvatar",
                "ZegoAvatarPlatView expression name=${expression.name} | setProperty ${expression.property} = ${expression.value}"
            )
            mZegoCharacter?.setProperty(expression.property, expression.value)
        }

        result.success(null)
    }

    private fun faceShape(call: MethodCall, result: MethodChannel.Result) {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView faceShape data=${call.arguments}")
        val data = call.argument<Map<*, *>>("data")
        val faceShape = FaceShape.fromMap(data)
        if (faceShape != null) {
            ZegoUtils.logD(
                "ZegoAvatar",
                "ZegoAvatarPlatView faceShape setProperty ${faceShape.property} = ${faceShape.value}"
            )
            mZegoCharacter?.setProperty(faceShape.property, faceShape.value)
        }

        result.success(null)
    }

    private fun onRecordAudioFrame(call: MethodCall, result: MethodChannel.Result) {
        // Succeeds only for a view created with sound_driver true and sound_driver_type 2;
        // otherwise Dart gets error "-1".
        if (audioDataDelegate != null && audioDataDelegate is BBAudioDelegate) {
            val sampleRate = call.argument<Int>("sampleRate")
            val channels = call.argument<Int>("channels")
            val samples = call.argument<Int>("samples")
            val data = call.argument<ByteArray>("data")
            (audioDataDelegate!! as BBAudioDelegate).onRecordAudioFrame(
                sampleRate, channels, samples, data
            )
            result.success(null)
        } else {
            result.error("-1", "onRecordAudioFrame error audioDataDelegate is not BBAudioDelegate", null)
        }
    }

    private fun reduceAvatar(call: MethodCall, result: MethodChannel.Result) {
        val json = call.argument<String>("json");
        // Applies an expression decoded from a JSON string, independent of camera detection.
        mZegoCharacter?.setExpression(ZegoExpression.jsonToExpression(json))
        result.success(null)
    }

    fun startRecord(call: MethodCall, result: MethodChannel.Result) {
        result.success(null)
    }

    /**
     * Restarts detection on whichever engine init obtained, including the sound-driver one. Unlike
     * init, this callback only updates the character and sends nothing to Dart.
     */
    fun resume(call: MethodCall, result: MethodChannel.Result) {
        //开始表情检测
        mZegoInteractEngine?.startDetectExpression(mMode) { expression ->
            mZegoCharacter?.setExpression(expression)
        }
        mStartDetectExpression = true
        zegoAvatarView.resume()
        result.success(null)
    }

    fun pauseRecord(call: MethodCall, result: MethodChannel.Result) {
        zegoAvatarView.pauseRecord()
        result.success(null)
    }

    /**
     * Stops detection even if it never started, and leaves mStartDetectExpression as it is, so
     * dispose will call stopDetectExpression again.
     */
    fun pause(call: MethodCall, result: MethodChannel.Result) {
        //结束表情检测
        mZegoInteractEngine?.stopDetectExpression()
        zegoAvatarView.pause()
        result.success(null)
    }

    fun stopRecord(call: MethodCall, result: MethodChannel.Result) {
        // The stop outcome reaches only the log; Dart receives success before the callback runs.
        zegoAvatarView.stopRecord { errorCode, msg ->
            ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView stopRecord errorCode=${errorCode},msg=${msg}")
        }
        result.success(null)
    }

    fun resumeRecord(call: MethodCall, result: MethodChannel.Result) {
        zegoAvatarView.resumeRecord()
        result.success(null)
    }

    fun captureScreenshot(call: MethodCall, result: MethodChannel.Result) {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView captureScreenshot ")
        val avatarFilePath = call.argument<String>("avatarFilePath")
        // The screenshot is taken before the path is checked, so it is captured even when the
        // write later fails.
        val bitmap: Bitmap = zegoAvatarView.captureScreenshot()
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView avatarFilePath ${avatarFilePath}")
        var outputStream: FileOutputStream? = null
        var written = false
        try {
            val file = File(avatarFilePath)
            outputStream = FileOutputStream(file)
            // PNG is lossless, so the quality value 100 has no effect. Any failure, including a
            // missing path, answers Dart with error "-1", so success means the file was written.
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        } catch (e: Exception) {

        } finally {
            // A failure while flushing or closing turns the reply into an error even if compress
            // reported success.
            try {
                outputStream?.flush()
                outputStream?.close()
            } catch (ex: Exception) {
                written = false
            }
        }
        if (written) result.success(null) else result.error("-1", "captureScreenshot error ${avatarFilePath}", null)
    }
}
