/*
 * Hosts an avatar as a Flutter platform view and answers the method channel that belongs to that
 * view. Construction builds a character from the creation parameters, applies its initial
 * properties, attaches it to a ZegoAvatarView, and can start expression detection. Detected
 * expressions drive the character and are forwarded to ExpressionEventHandler's event sink on the
 * main thread. Dart calls on the per-view channel are routed by reflection to this class's methods
 * of the same name, each taking the call and its result. dispose detaches the character, stops
 * detection and unregisters the channel handler.
 */
package com.talvelin.flutter_zego_avatar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.View

import com.zego.avatar.IZegoInteractEngine
import com.zego.avatar.ZegoAvatarService
import com.zego.avatar.ZegoAvatarView
import com.zego.avatar.ZegoCharacter
import com.zego.avatar.bean.ZegoExpression
import com.zego.avatar.bean.ZegoExpressionDetectMode

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView

import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Method

class StarifyAvatarPlatView(context: Context, messenger: BinaryMessenger, viewId: Int, creationParams: Map<*, *>?, zegoAvatarPlugin: FlutterZegoAvatarPlugin) : PlatformView, MethodCallHandler{

    /**
     * Created eagerly and returned by getView even when no character could be created.
     */
    private val zegoAvatarView : ZegoAvatarView = ZegoAvatarView(context)

    /**
     * 表情检测模式
     */
    private var mMode : ZegoExpressionDetectMode = ZegoExpressionDetectMode.Camera
    /**
     * There is one channel per view: for viewId 3 the name is "plugins.zego.im/surface_view_3", so
     * each platform view instance receives only the calls addressed to it.
     */
    private val channel: MethodChannel =
        MethodChannel( messenger,"plugins.zego.im/surface_view_" + viewId)//第二个参数是给dart层channel配对用

    /**
     * Stays null when createCharacter fails; every later use goes through ?., so calls then change
     * nothing but still reply success.
     */
    private var mZegoCharacter: ZegoCharacter? = null
    /** 表情捕获引擎 */
    private var mZegoInteractEngine: IZegoInteractEngine? = null

    init {
        // A missing headModelPath is passed as the string "null", because toString is called on
        // the nullable lookup.
        mZegoCharacter = ZegoAvatarService.createCharacter(creationParams?.get("headModelPath").toString())
        if (mZegoCharacter == null) {
            ZegoUtils.logD("ZegoAvatar", "create avatar character failed");
        } else {
                // initDatas is optional; if it is absent or empty, all initial property setup is
                // skipped.
                val initDatas = creationParams?.get("initDatas") as Map<*, *>?
                if (initDatas != null && initDatas.isNotEmpty()){
                        // region 颜色相关属性放到最后设置
                        val colorMap = LinkedHashMap<String, Any?>()
                        val notcolorMap = LinkedHashMap<String, Any?>()
                        // Keys containing "color" (case-sensitive) go to the later pass, and
                        // LinkedHashMap keeps the incoming order within each group. For example,
                        // {"skin_color": a, "eye_size": 0.5} applies eye_size first, then
                        // skin_color. The cast on entry.key throws if a key is not a String.
                        for (entry in initDatas.entries) {
                            val key = entry.key as String
                            val value = entry.value
                            if(key.contains("color")){
                                colorMap[key] = value
                            }else{
                                notcolorMap[key] = value
                            }
                        }
                        // endregion


                        for (entry in notcolorMap.entries) {
                            val key = entry.key
                            val value = entry.value
                            ZegoUtils.logD("ZegoAvatar", "key:$key\nvalue:$value")
                            // Only String and numeric values (numbers as floats) are applied;
                            // values of any other type are logged and skipped.
                            if(value is String){
                                mZegoCharacter?.setProperty(key,value)
                            }
                            if(value is Number){
                                // Any numeric type is narrowed to Float, so an Int 2 from Dart
                                // becomes 2.0f.
                                mZegoCharacter?.setProperty(key,value.toFloat())
                            }

                        }

                        // Uses the same String/Number handling as the first pass and runs after
                        // it, so colour properties are always set after the others.
                        for (entry in colorMap.entries) {
                            val key = entry.key
                            val value = entry.value
                            ZegoUtils.logD("ZegoAvatar", "key:$key\nvalue:$value")
                            if(value is String){
                                mZegoCharacter?.setProperty(key,value)
                            }
                            if(value is Number){
                                mZegoCharacter?.setProperty(key,value.toFloat())
                            }

                        }
                }



            // The character is attached only after every initial property has been set.
            zegoAvatarView.setCharacter(mZegoCharacter)

            mZegoInteractEngine = ZegoAvatarService.getInteractEngine()

            // 表情检测，前置摄像头或者语音流
            val isExpressionDetect = creationParams?.get("expressionDetect") as Boolean
            if (isExpressionDetect) {
                // Must be an Int; 0 selects the camera and every other value selects audio.
                val mode = creationParams?.get("expressionDetectMode") as Int
                mMode = if (mode == 0) ZegoExpressionDetectMode.Camera else ZegoExpressionDetectMode.Audio
                // The callback applies each detected expression to the character first. It then
                // forwards the expression to Dart only when a sink is registered and the
                // expression is non-null.
                mZegoInteractEngine?.startDetectExpression(mMode) { expression -> // 表情检测结果回调
                    // 设置捏脸人物状态
                    mZegoCharacter?.setExpression(expression)
                    if (ExpressionEventHandler.eventSink != null) {
                        if(expression!=null){
                            // Posted to the main looper because Flutter event sinks must be called
                            // on the platform thread. The sink is read again inside the Runnable,
                            // so a sink cleared in between drops the event.
                            ExpressionEventHandler.mainHandler.post(Runnable {
                                ExpressionEventHandler.eventSink?.success(expression.expressionToJson())
                            })
                        }

                    }
                }
                // Set after detection has started, and only in audio mode.
                if (mode != 0) {
                    // 如果采用麦克风语音采集，则使用自定义采集，否则使用SDK内置模块
                    mZegoInteractEngine?.setCustomAudioDelegate(BBAudioDelegate())
                }
            }
        }

        // Registered even when character creation failed, so the channel answers in every case.
        channel.setMethodCallHandler(this);



    }

    /**
     * 基础美妆设置
     */
    private fun beautyMakeup(call: MethodCall, result: Result) {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView beautyMakeup data=" + call.arguments)
        // When BeautyMakeup.fromMap returns null, the character is left unchanged, yet Dart still
        // receives success.
        val data = BeautyMakeup.fromMap(call.argument("data"))
        if (data != null) {
            ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView beautyMakeup name=" + data.name + " | setProperty " + data.property + " = " + data.value)
            mZegoCharacter?.setProperty(data.property, data.value)
        }
        result.success(null)
    }

    private fun captureScreenshot(call: MethodCall, result: Result) {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView captureScreenshot ")
        val avatarFilePath = call.argument<String>("avatarFilePath")
        // The screenshot is taken before the path is used.
        val bitmap = zegoAvatarView.captureScreenshot()
        var fos:FileOutputStream? = null
        var written = false
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView avatarFilePath $avatarFilePath")
        try {
            // A null avatarFilePath makes File throw inside the try, so the call ends with the
            // "-1" error.
            fos = FileOutputStream(File(avatarFilePath))
            // PNG is lossless, so the quality 100 is ignored. compress returns false when encoding
            // fails, which also leads to the error reply.
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        } catch (e: Exception) {

        } finally {
            // A failed open, write or close answers Dart with error "-1".
            try {
                fos?.flush()
                fos?.close()
            } catch (e: Exception) {
                written = false
            }
        }
        if (written) result.success(null) else result.error("-1", "captureScreenshot error $avatarFilePath", null)
    }

    /**
     * Public, but reached the same way as the private handlers, through onMethodCall's name
     * lookup; the arguments are unused.
     */
    fun pause(call:MethodCall,result:Result){
        zegoAvatarView.pause()
        result.success(null)
    }
    fun resume(call:MethodCall,result:Result){
        zegoAvatarView.resume()
        result.success(null)
    }


    /**
     * Rebuilds a ZegoExpression from the "json" argument and applies it to the character directly,
     * without going through expression detection.
     */
    private fun reduceAvatar(call: MethodCall, result: Result) {
        val json = call.argument<String>("json")
        mZegoCharacter?.setExpression(ZegoExpression.jsonToExpression(json))
        result.success(null)
    }

    override fun getView(): View {
        return zegoAvatarView
    }

    /**
     * The character is removed from the view before detection stops. The handler is cleared last,
     * so no further Dart calls reach this disposed view.
     */
    override fun dispose() {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView dispose ")
        zegoAvatarView.removeCharacter()
        mZegoInteractEngine?.stopDetectExpression();
        channel.setMethodCallHandler(null)
    }

    /**
     * Only logs, then delegates to the default behaviour.
     */
    override fun onFlutterViewAttached(flutterView: View) {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView onFlutterViewAttached ")
        super.onFlutterViewAttached(flutterView)
    }

    override fun onFlutterViewDetached() {
        ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView onFlutterViewDetached ")
        super.onFlutterViewDetached()
    }
    override fun onMethodCall(call: MethodCall, result: Result) {

        // onRecordAudioFrame calls skip only the log line; they still go through the dispatch
        // below.
        if("onRecordAudioFrame"!= call.method) {
            ZegoUtils.logD("ZegoAvatar", "ZegoAvatarPlatView onMethodCall [${call.method}}]->${call.arguments}}")
        }
        // 按方法名反射分发到本类同名方法
        val methods = StarifyAvatarPlatView::class.java.declaredMethods
        var fetchMethod: Method? = null
        for (method in methods) {
            if (method.name == call.method) {
                fetchMethod = method
                break
            }
        }
        if (fetchMethod != null) {
            try {
                // Each target must take exactly (MethodCall, Result). A same-named method with
                // other parameters makes invoke throw IllegalArgumentException, while an exception
                // inside a handler arrives wrapped in InvocationTargetException. Both are reported
                // as an error whose code is the exception's toString.
                fetchMethod.invoke(this@StarifyAvatarPlatView, call, result)
                return
            } catch (e: Exception) {

                e.printStackTrace()
                result.error(e.toString(),null,null)
                return
            }
        }
        // Reached only when no declared method has the requested name.
        result.notImplemented()
    }

    @SuppressLint("NewApi")
    override fun onInputConnectionLocked() {
        super.onInputConnectionLocked()
    }

    @SuppressLint("NewApi")
    override fun onInputConnectionUnlocked() {
        super.onInputConnectionUnlocked()
    }
}
