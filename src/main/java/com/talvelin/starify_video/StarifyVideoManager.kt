/*
 * Serves the Dart calls of the plugin channel for video composition, SDK registration and logging,
 * resource copying and upload, and sends later events back over the same channel. The plugin must
 * set context and channel before any call, since both are lateinit. createVideoWithMusic starts a
 * composition from a config file and replies at once; the compose callbacks then release the
 * composer and post onProgress and onCompletion on the UI thread. During composition the render
 * callback posts a createSrt event per frame and draws through a native context that setup creates
 * and destroy frees.
 */
package com.talvelin.starify_video

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import com.alibaba.sdk.android.vod.upload.VODUploadClient
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl
import com.alibaba.sdk.android.vod.upload.model.VodInfo
import com.aliyun.svideosdk.AlivcSdkCore
import com.aliyun.svideosdk.editor.AliyunIComposeCallBack
import com.aliyun.svideosdk.editor.AliyunIRenderCallback
import com.aliyun.svideosdk.editor.impl.AliyunVodCompose
import com.ola.render.RenderJni
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@SuppressLint("StaticFieldLeak")
object StarifyVideoManager {
    /**
     * Created on the first upload and reused by every later one.
     */
    private var uploader: VODUploadClient? = null

    //创建多轨道编辑 composeFactory
    private val vodCompose: AliyunVodCompose by lazy {
        ComposeFactory.INSTANCE.aliyunVodCompose
    }

    /**
     * Handle of the native render context, where 0 means none exists; set in onRenderSetup and
     * cleared in onRenderDestroy.
     */
    private var renderContext: Long = 0
    /**
     * Path of the latest composition request, read by both compose callbacks; a second request
     * before the first finishes replaces it, so only one path is tracked.
     */
    var outputVideoPath : String? = null

    lateinit var channel:MethodChannel
    lateinit var context: Context

    fun createVideoWithMusic(params: Params) {
        val outputVideoPath = params.call.argument<String>("outputVideoPath")
        val videoConfigPath = params.call.argument<String>("videoConfigPath")
        this.outputVideoPath = outputVideoPath

        vodCompose.init(this.context.applicationContext)
        vodCompose.setRenderCallback(renderCallback)
        // A nonzero return means the composition did not start; Dart gets that code as a string,
        // so ret -5 yields error code "-5".
        val ret: Int = vodCompose.compose(videoConfigPath,outputVideoPath,mCallback )
        if (ret != 0) {
            //非0为合成出错
            vodCompose.release()
            params.result.error("$ret", " compose invocation failed", "")
            return
        } else{
            // Success here only means the composition started; its outcome arrives later as an
            // onCompletion event.
            params.result.success(null)

        }
    }

    fun initRes(params: Params) {
        AssetsManager.copyInnerRes(context)
        // Dart's reply is sent only after copyInnerRes returns.
        params.result.success(null)
    }

    fun initialize(params: Params) {
        // A missing flag counts as false, so logging stays at the SDK default.
        val openLog = params.call.argument<Boolean>("openLog") ?: false
        VideoUtil.log("initialize openLog=$openLog")
        // The registration result is returned to Dart whatever happens with logging.
        val onSuccess = AlivcSdkCore.register(context)
        if (openLog) {
            AlivcSdkCore.setLogLevel(AlivcSdkCore.AlivcLogLevel.AlivcLogVerbose)
            AlivcSdkCore.setDebugLoggerLevel(AlivcSdkCore.AlivcDebugLoggerLevel.AlivcDLAll)
            // The log file is chosen once per process: later initialize calls with openLog keep
            // the first file, whose name carries the time of that first call.
            if (TextUtils.isEmpty(mLogPath)) {
                val formatter = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)
                val dateString = formatter.format(Date())
                val externalFilesDir = context.getExternalFilesDir(null)
                // Without external storage no path is set and mLogPath stays null, so the next
                // logging initialize tries again.
                if (externalFilesDir != null) {
                    val logDir = File(externalFilesDir.absolutePath, "Log")
                    logDir.mkdirs()
                    val logPath = logDir.absolutePath
                    mLogPath = logPath + File.separator + "AliSVideo_log_" + dateString + ".log"
                    AlivcSdkCore.setLogPath(mLogPath)
                    VideoUtil.log("initialize AlivcSdkCore.setLogPath $mLogPath")
                }
            }
        }

        VideoUtil.log("initialize onSuccess=$onSuccess")

        val map= mutableMapOf<String,Any?>()
        map.put("success",onSuccess)
        params.result.success(map)
    }

    private var mLogPath: String? = null

    /**
     * 此接口用于获取视频合成合成状态（进度，完成，错误码）
     */
    private val mCallback: AliyunIComposeCallBack = object : AliyunIComposeCallBack {
        override fun onComposeCompleted() {
            VideoUtil.log(" onComposeCompleted", "StarifyVideoPlatView")
            // Channel calls must run on the platform main thread, so the event is posted; the
            // composer is released before Dart is told.
            VideoUtil.runOnUiThread {
                vodCompose.release()

                val map= mutableMapOf<String,Any?>()
                map.put("success",true)
                map.put("outputPath",outputVideoPath)
                map.put("errCode",0)
                map.put("errMsg","export success!")
                channel.invokeMethod("onCompletion",map)
            }
        }

        override fun onComposeError(errorCode: Int) {
            VideoUtil.log(" onComposeError errorCode=$errorCode", "StarifyVideoPlatView")
            VideoUtil.runOnUiThread {
                vodCompose.release()

                val map= mutableMapOf<String,Any?>()
                map.put("success",false)
                map.put("outputPath",outputVideoPath)
                map.put("errCode",errorCode)
                map.put("errMsg","export error!")
                channel.invokeMethod("onCompletion",map)
            }
        }

        override fun onComposeProgress(progress: Int) {
            VideoUtil.log(" onComposeProgress progress=$progress", "StarifyVideoPlatView")
            VideoUtil.runOnUiThread {
                val map= mutableMapOf<String,Any?>()
                // The SDK reports 0 to 100 and Dart gets a fraction, so 45 becomes 0.45.
                map.put("progress",progress / 100.0f)
                channel.invokeMethod("onProgress",map)

            }
            //合成进度回调，0-100

        }
    }

    /**
     * 自定义渲染接口
     */
    private val renderCallback: AliyunIRenderCallback =
        object : AliyunIRenderCallback {
            override fun onTextureRender(
                srcTextureID: Int,
                width: Int,
                height: Int,
                timestamp: Long
            ): Int {
                // Returns the source texture, so this stage leaves frames unchanged.
                return srcTextureID
            }

            override fun onCustomRender(
                srcTextureID: Int,
                width: Int,
                height: Int,
                timestamp: Long
            ): Int {

                // Posted without waiting, so Dart's handling of createSrt does not delay this
                // frame's render.
                VideoUtil.runOnUiThread {
                    val map= HashMap<String,Any>()
                    map.put("timestamp",timestamp)
                    map.put("exportFlag",1)
                    map.put("width",width)
                    map.put("height",height)
                    channel.invokeMethod("createSrt",map)

                }

                // Returns the texture id from the native renderer, drawn with the context made in
                // onRenderSetup.
                return RenderJni.render(
                    renderContext,
                    srcTextureID,
                    width,
                    height,
                    timestamp,
                    true
                )
            }

            override fun onRenderSetup() {
                // Creates the native context unless one is live; setups before a destroy reuse it.
                if (renderContext <= 0) {
                    renderContext = RenderJni.create()
                }
            }

            override fun onRenderDestroy() {
                // Releases only when a context was created; the next setup then creates a new one.
                if (renderContext > 0) {
                    RenderJni.release(renderContext)
                    renderContext = 0
                }
            }

            override fun needRenderCallback(): Int {
                return 1
            }

        }

    /**
     * Starts an upload of the file named in the call and replies once start returns, not when the
     * upload ends.
     */
    fun uploadVideo(params: Params) {
        // The client is reused across calls, but init runs on every call with a new callback.
        if (uploader == null) {
            uploader = VODUploadClientImpl(context)
        }

        val uploadVideoAddress = params.call.argument<String>("uploadVideoAddress")
        val uploadVideoAuth = params.call.argument<String>("uploadVideoAuth")
        // Read from the call, not from the stored outputVideoPath field.
        val outputVideoPath = params.call.argument<String>("outputVideoPath")

      VideoUtil.log("native uploadVideo ")
            // A missing address or auth throws here; through reflection this reaches the plugin as
            // InvocationTargetException and Dart gets error -1 naming the exception.
            uploader?.init( InnerUploadCallback(channel,uploader!!,uploadVideoAddress!!,uploadVideoAuth!!))
        VideoUtil.log("native uploadVideo init  $outputVideoPath")

            // 如果需要记录上传进度到文件，以便上传失败后断点续传，可以设置此选项为true
            uploader?.setRecordUploadProgressEnabled(true)
            val info = VodInfo()

            // 添加上传的视频
            uploader?.addFile(outputVideoPath, info)
            // 开始上传
            uploader?.start()
        VideoUtil.log("native uploadVideo start ")

        params.result.success(null)
    }
}
