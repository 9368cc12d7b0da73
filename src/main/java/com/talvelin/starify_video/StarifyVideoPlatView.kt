/*
 * Shows an edited video or image slideshow inside Flutter by wrapping a SurfaceView and driving an
 * Aliyun editor that renders into it. Flutter sends commands over a per-view method channel, and
 * each command is run by reflection on a single worker thread. Frame and progress callbacks go
 * back to Flutter on the UI thread. The first surfaceChanged with a real size imports the media
 * into a project configuration, creates the editor and starts playback; later size changes re-init
 * the same editor. Update, music and filter commands then rebuild the editor's clips or effects,
 * and dispose sets a flag that stops queued work before the editor is destroyed.
 */
package com.talvelin.starify_video

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View

import androidx.annotation.RequiresApi
import androidx.annotation.UiThread

import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode
import com.aliyun.svideosdk.common.struct.effect.TrackAudioStream
import com.aliyun.svideosdk.common.struct.effect.TrackEffectFilter
import com.aliyun.svideosdk.common.struct.project.Source
import com.aliyun.svideosdk.editor.AliyunIEditor
import com.aliyun.svideosdk.editor.EditorCallBack
import com.aliyun.svideosdk.editor.EffectType
import com.aliyun.svideosdk.editor.impl.AliyunEditorFactory
import com.aliyun.svideosdk.editor.impl.AliyunPasterControllerCompoundCaption
import com.aliyun.svideosdk.importer.AliyunIImport
import com.aliyun.svideosdk.importer.impl.AliyunImportCreator
import com.ola.render.RenderJni

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 *
PlatformView：用于将一个Android平台的View包装成Flutter可用的组件。当使用AndroidViews时，需要实现此接口。
dispose：这个方法在PlatformView的生命周期结束时调用，用来清理资源
getView：通过实现此方法返回实际的View对象，即来自Android的View被包装成Flutter能使用的组件。

 */
class StarifyVideoPlatView(
    private val context: Context,
    private val messenger: BinaryMessenger,
    private val viewId: Int,
    private val creationParams: Map<*, *>?,
    private val plugin: StarifyVideoPlugin) : PlatformView, SurfaceHolder.Callback,
    TextureView.SurfaceTextureListener,MethodCallHandler {

    /**
     * The channel name carries viewId so that several views on one screen each get their own
     * commands.
     */
    private val channel: MethodChannel = MethodChannel(messenger, "starify_video_view_$viewId")
    /**
     * Set by dispose and checked inside every task queued on the single worker thread, so tasks
     * queued earlier do nothing once the view is gone.
     */
    private var isDispose = false
    /**
     * Used both to compute output video parameters and as the editor's display mode; nothing here
     * changes it.
     */
    private var scaleMode = VideoDisplayMode.SCALE
    /**
     * creationParams keys are read once at construction; the update methods overwrite these fields
     * later.
     */
    private var videoPath: String? = creationParams?.get("videoPath")as String?
    private var imagePathList: List<String>? = creationParams?.get("imagePaths") as List<String>?
    private val outputVideoPath: String? = creationParams?.get("outputVideoPath") as String?
    private var durationMs = (creationParams?.get("duration") as Double?)?.times(1000)?.toLong() ?: 0L
    /**
     * Flutter sends these values in seconds as Double and they are kept in milliseconds: a
     * duration of 2.5 becomes 2500. If the image values are absent they default to 4000 and 1000
     * ms, and seek and duration default to 0.
     */
    private var seekTimeMs = (creationParams?.get("seekTimeSecond") as Double?)?.times(1000)?.toLong() ?: 0L
    private var imageDurationMs = (creationParams?.get("imageDuration") as Double?)?.times(1000)?.toLong() ?: 4000L
    private var imageTransitionDurationMs = (creationParams?.get("imageTransitionDuration") as Double?)?.times(1000)?.toLong() ?: 1000L

    /**
     * The same SurfaceView is returned by getView for the whole life of the view, and the editor
     * draws into it.
     */
    private val surfaceView =  SurfaceView(context)

    /**
     * Created on the first usable surfaceChanged; it stays null before then, which is why most
     * commands use safe calls.
     */
    private var editor: AliyunIEditor? = null
    private var effectFilter: TrackEffectFilter? = null
    private var importer: AliyunIImport? = null
    private var videoConfigPath: String? = null
    /**
     * Switched to true before importing, so every later size change takes the re-init branch
     * instead of importing again.
     */
    private var hasImportedMedia = false
    /**
     * Tracks whether a surface exists; innerPlay and replay do nothing while it is false.
     */
    private var mSurfaceCreated = false
    private var textureView: TextureView? = null


    /**
     * The last positive surface size; updateImage and updateVideo refuse to run while either value
     * is still 0.
     */
    private var mViewWidth = 0
    private var mViewHeight = 0

    /**
     * A native render handle, where 0 means that none exists.
     */
    private var renderContext: Long = 0

    /**
     * The editor calls this object during playback, possibly off the UI thread, so results for
     * Flutter go through nativeCallFlutter.
     */
    private val editorCallBack = object : EditorCallBack() {
        @RequiresApi(17)
        override fun onCustomRender(srcTextureID: Int, width: Int, height: Int, timestamp: Long): Int {
            val args = HashMap<String,Any>()
            args["timestamp"] = timestamp
            args["exportFlag"] = 0
            args["width"] = width
            args["height"] = height
            nativeCallFlutter("createSrt", args)
            return RenderJni.render(renderContext, srcTextureID, width, height, timestamp, false)
        }
        override fun onTextureRender(srcTextureID: Int, width: Int, height: Int, timestamp: Long): Int {
            // The texture is passed through untouched.
            return srcTextureID
        }

        override fun onRenderSetup() {
            // A context is created unless one is live. Later setups reuse it while it is positive.
            if(renderContext  <= 0){
                renderContext = RenderJni.create()
            }
        }

        override fun onRenderDestroy() {
            // Release happens only when a context was created; the next setup then creates a new one.
            if(renderContext  > 0){
                RenderJni.release(renderContext)
                renderContext = 0
            }
        }

        override fun onPlayProgress(currentPlayTime: Long, currentStreamPlayTime: Long) {
            // The editor reports microseconds; the conversion lets progress be compared with
            // durationMs.
            val currentPlayTs = TimeUnit.MICROSECONDS.toMillis(currentPlayTime)
            val currentStreamPlayTs = TimeUnit.MICROSECONDS.toMillis(currentStreamPlayTime)
            // Progress is the fraction of durationMs played: 1,500,000 µs is 1500 ms, and with
            // durationMs 3000 that gives 0.5. A duration of 0 reports 0.0 instead of dividing by
            // zero.
            val progress = if(durationMs > 0){
                currentPlayTs.toDouble() / durationMs
            }else{
                0.0
            }
            val args = mapOf("playingProgress" to progress,"videoPath" to videoPath)
            nativeCallFlutter("onPlayingProgress", args)
        }

        override fun onError(rv: Int) {
            VideoUtil.log("viewId=$viewId EditorCallBack onError rv=$rv", "StarifyVideoPlatView")
        }

        override fun onDataReady() {
            VideoUtil.log("viewId=$viewId EditorCallBack onDataReady ", "StarifyVideoPlatView")
        }

        override fun onEnd(state: Int) {
            VideoUtil.log("viewId=$viewId EditorCallBack onEnd state=$state", "StarifyVideoPlatView")
        }
    }

    init{
        channel.setMethodCallHandler(this)
        surfaceView.getHolder().addCallback(this)
        VideoUtil.log(" StarifyVideoPlatView viewId=$viewId init videoPath=$videoPath,outputVideoPath=$outputVideoPath,seekTimeMs=$seekTimeMs,durationMs=$durationMs,imageDurationMs=$imageDurationMs")
    }

    /**
     * Runs on the worker thread when it comes from surfaceChanged. Sizes of 0 or below are ignored
     * so the editor is never built at a zero size.
     */
    private fun handleSurfaceChange(width: Int, height: Int) {
        VideoUtil.log("viewId=$viewId handleSurfaceChange width=$width,height=$height,hasImportedMedia=$hasImportedMedia,videoConfigPath=$videoConfigPath", "StarifyVideoPlatView")
        if (width <= 0 || height <= 0) {
            return
        }
        mViewWidth = width
        mViewHeight = height
        // This is the first valid size: the media is imported if no project config exists yet,
        // then the editor is created and playback starts.
        if (hasImportedMedia == false) {
            hasImportedMedia = true
            // importMedia must come before initEditor because initEditor parses videoConfigPath,
            // which importMedia sets.
            if (videoConfigPath == null) {
                VideoUtil.log("viewId=$viewId handleSurfaceChange case1", "StarifyVideoPlatView")
                importMedia()
                initEditor(width, height)
            } else {
                VideoUtil.log("viewId=$viewId handleSurfaceChange case2", "StarifyVideoPlatView")
                initEditor(width, height)
            }
            innerPlay()
        } else {
            VideoUtil.log("viewId=$viewId handleSurfaceChange case3", "StarifyVideoPlatView")
            // Later size changes keep the same editor and only pass it the new display size.
            editor!!.pasterManager.setDisplaySize(width, height)
            editor!!.init(surfaceView, context, width, height)
        }
    }

    /**
     * Turns the current source into a project configuration file and stores its path in
     * videoConfigPath.
     */
    private fun importMedia() {
        VideoUtil.log("viewId=$viewId parse video start:$videoPath,videoConfigPath=$videoConfigPath", "StarifyVideoPlatView")
        val startTime = System.currentTimeMillis()
        // Video mode uses videoPath and is chosen when no image paths are set; image mode builds a
        // slideshow from imagePathList.
        if (imagePathList.isNullOrEmpty()) {
            // The video is parsed first so the output parameters can follow its own width and
            // height.
            val videoInfoStruct = VideoUtil.parseVideoData(videoPath!!)
            val outputVideoParam = VideoUtil.getOutputVideoParam(videoInfoStruct.videoWidth, videoInfoStruct.videoHeight,scaleMode)
            importer = AliyunImportCreator.getImportInstance(context)
            importer!!.setVideoParam(outputVideoParam)
            val videoClip = VideoUtil.getVideoClip(videoPath!!, videoInfoStruct, durationMs)
            importer!!.updateAllClips(videoClip)
        } else {
            // Slideshows always use a fixed 720x1280 output size.
            val outputVideoParam = VideoUtil.getOutputVideoParam(720, 1280,scaleMode)
            importer = AliyunImportCreator.getImportInstance(context)
            importer!!.setVideoParam(outputVideoParam)
            // The slides are built from the total duration, the time per image and the transition
            // time, so the defaults give 4000 ms slides with 1000 ms transitions.
            val imageClips = VideoUtil.getImageClips(imagePathList!!,durationMs,imageDurationMs,imageTransitionDurationMs)
            importer!!.updateAllClips(imageClips)
        }
        // The config path is read before release; the importer is then released and dropped,
        // because only the generated file is used from here on.
        videoConfigPath = importer!!.generateProjectConfigure()
        importer!!.release()
        importer = null
        val costTime = System.currentTimeMillis() - startTime
        VideoUtil.log("viewId=$viewId importMedia CostTime Ms=$costTime,videoConfigPath=$videoConfigPath", "StarifyVideoPlatView")

    }

    /**
     * Creates the editor from the project config and binds it to surfaceView at the given size.
     */
    private fun initEditor(width: Int, height: Int) {
        val uri = Uri.parse(videoConfigPath)
        // This is set on the callback before the callback is handed to the factory, and the render
        // hooks above rely on it.
        editorCallBack.mNeedRenderCallback = 1
        editor = AliyunEditorFactory.creatAliyunEditor(uri, editorCallBack)
        editor!!.pasterManager.setDisplaySize(width, height)
        editor!!.init(surfaceView, context, width, height)
        // Audio is muted whenever the editor is set up; music is only added in saveMusicConfig.
        editor!!.setAudioSilence(true)
        editor!!.setDisplayMode(scaleMode)
        editor!!.setFillBackgroundColor(Color.BLACK)
    }


    /**
     * Only acts when a filter was applied through innerApplyFilter, so calling it twice is
     * harmless.
     */
    private fun innerRemoveFilter() {
        if(effectFilter != null){
            editor?.removeFilter()
            effectFilter = null
            VideoUtil.log("viewId=$viewId innerRemoveFilter ", "StarifyVideoPlatView")
        }
    }

    private fun innerApplyFilter() {
        // At most one filter is active; a second apply request does nothing.
        if(effectFilter != null){
            return
        }
        val effectPath = AssetsManager.getFilterPath("模糊")
        VideoUtil.log("viewId=$viewId innerApplyFilter effectPath=$effectPath", "StarifyVideoPlatView")
        // The filter runs from 0 for durationMs, so a later change to durationMs does not stretch
        // a filter that is already applied.
        effectFilter = TrackEffectFilter.Builder()
            .source(Source(effectPath))
            .startTime(0, TimeUnit.MILLISECONDS)
            .duration(durationMs, TimeUnit.MILLISECONDS)
            .resId(0)
            .build()
        effectFilter!!.setViewId(viewId)
        editor?.applyFilter(effectFilter)
        VideoUtil.log("viewId=$viewId innerApplyFilter ", "StarifyVideoPlatView")
    }

    /**
     * Starts playback at the pending seek position, or parks the editor at the start when that
     * position is outside the clip.
     */
    private fun innerPlay() {
        VideoUtil.log("viewId=$viewId innerPlay seekTimeMs=$seekTimeMs,durationMs=$durationMs", "StarifyVideoPlatView")
        if(!mSurfaceCreated){
            VideoUtil.log("viewId=$viewId innerPlay return surface not created", "StarifyVideoPlatView")
            return
        }
        // A seekTimeMs of 1000 with durationMs 3000 seeks to 1000 and plays. A seekTimeMs of 3000
        // or more, or a durationMs of 0, takes the pause branch.
        if (0 <= seekTimeMs && seekTimeMs < durationMs) {
            VideoUtil.log("viewId=$viewId innerPlay play ", "StarifyVideoPlatView")
            editor?.seek(seekTimeMs,TimeUnit.MILLISECONDS)
            // The initial seek is used only once; later plays start from 0.
            seekTimeMs = 0
            editor?.play()
        } else {
            editor?.seek(0)
            editor?.pause()
            VideoUtil.log("viewId=$viewId innerPlay pause ", "StarifyVideoPlatView")
        }
    }



    override fun getView(): View {
        return surfaceView
    }

    /**
     * The flag is set before the editor is destroyed on the worker thread, so any tasks still
     * queued ahead of that destroy see isDispose and stop.
     */
    override fun dispose() {
        VideoUtil.log("viewId=$viewId dispose ", "StarifyVideoPlatView")
        isDispose = true
        channel.setMethodCallHandler(null)
        // Removing the callback stops new size changes from queuing work after dispose.
        surfaceView.getHolder().removeCallback(this)
        VideoUtil.runOnSingleThread(Runnable {
            editor?.onDestroy()
            editor = null
        })
    }

    @UiThread
    private fun nativeCallFlutter(method:String,arguments:Any?= null,callback:Result? = null){
        VideoUtil.runOnUiThread {
            channel.invokeMethod(method, arguments,callback)
        }
    }

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        VideoUtil.log("viewId=$viewId TextureAvailable width=$width, height=$height", "StarifyVideoPlatView")
        mSurfaceCreated = true
        // On this path handleSurfaceChange runs on the caller's thread, not on the worker thread
        // used by surfaceChanged.
        handleSurfaceChange(width, height)
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        VideoUtil.log( "viewId=$viewId SizeChanged width=$width, height=$height", "StarifyVideoPlatView")
        handleSurfaceChange(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        VideoUtil.log("viewId=$viewId TextureDestroyed isPlaying=${editor?.isPlaying}", "StarifyVideoPlatView")
        mSurfaceCreated = false
        // Returning true tells the TextureView that it may release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        VideoUtil.log("viewId=$viewId surfaceCreated ", "StarifyVideoPlatView")
        // This only marks the surface as present; the work waits for surfaceChanged, which brings
        // the size.
        mSurfaceCreated = true
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        VideoUtil.log("viewId=$viewId surfaceChanged width=$width, height=$height,format=$format", "StarifyVideoPlatView")
        // The editor is set up on the same single worker thread as the channel commands, so setup
        // and commands never run at the same time.
        VideoUtil.runOnSingleThread(Runnable {
            if(isDispose){
                return@Runnable
            }
            handleSurfaceChange(width,height)
        })
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        VideoUtil.log("viewId=$viewId surfaceDestroyed isPlaying=${editor?.isPlaying}", "StarifyVideoPlatView")
        mSurfaceCreated = false
    }

    override fun onFlutterViewAttached(flutterView: View) {
        super.onFlutterViewAttached(flutterView)
        VideoUtil.log("  viewId=$viewId onFlutterViewAttached width,height=${flutterView.width},${flutterView.height}", "StarifyVideoPlatView")
    }

    override fun onFlutterViewDetached() {
        super.onFlutterViewDetached()
        VideoUtil.log("  viewId=$viewId onFlutterViewDetached", "StarifyVideoPlatView")
    }

    override fun onInputConnectionLocked() {
        super.onInputConnectionLocked()
        VideoUtil.log("  viewId=$viewId onInputConnectionLocked", "StarifyVideoPlatView")
    }

    override fun onInputConnectionUnlocked() {
        super.onInputConnectionUnlocked()
        VideoUtil.log("  viewId=$viewId onInputConnectionUnlocked", "StarifyVideoPlatView")
    }

    /**
     * Flutter polls isPlaying, hasFilter and currentPlayingTimeS often, so those calls are not
     * logged.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method != "isPlaying" && call.method != "hasFilter" && call.method != "currentPlayingTimeS") {
            VideoUtil.log("onMethodCall viewId=$viewId #[${call.method}],args=${call.arguments} ", "StarifyVideoPlatView")
        }
        // Dispatch by reflection to the method of this class whose name matches call.method
        var method = this.javaClass.declaredMethods.find { it.name == call.method }
        // The method is called with (call, result), so only the public two-argument handlers below
        // can be reached; a matching name with a different signature throws and is reported
        // through result.error.
        method?.let {
            VideoUtil.runOnSingleThread(Runnable {
                // A command queued before dispose still gets a reply (null), so the Flutter side
                // is not left waiting.
                if(isDispose){
                    Log.e("StarifyVideo", "onMethodCall viewId=$viewId isDispose ")
                    result.success(null)
                    return@Runnable
                }
                try{
                    it.invoke(this,call, result)
                }catch (e:Exception){
                    e.printStackTrace()
                    // reflective invoke wraps exceptions from the handler, so the error code is
                    // the text of that wrapper.
                    result.error(e.toString(),null,null)
                }
            })

        }
    }


    /**
     * This goes through innerPlay, so the surface check and the seek range rules apply.
     */
    fun play(call: MethodCall, result: Result){
        innerPlay()
        result.success(null)
    }


    fun pause(call: MethodCall, result: Result){
        editor?.pause()
        result.success(null)
    }

    fun stop(call: MethodCall, result: Result){
        editor?.stop()
        result.success(null)
    }

    fun resume(call: MethodCall, result: Result){
        editor?.resume()
        result.success(null)
    }

    fun replay(call: MethodCall, result: Result){
        VideoUtil.log("viewId=$viewId replay", "StarifyVideoPlatView")
        // Without a surface replay is skipped, but Flutter still gets a success reply.
        if(!mSurfaceCreated){
            VideoUtil.log("viewId=$viewId replay return surface not created", "StarifyVideoPlatView")
            result.success(null)
            return
        }
        editor?.replay()
        result.success(null)
    }

    fun hasFilter(call: MethodCall, result: Result){
        result.success(effectFilter != null)
    }

    fun seekToTime(call: MethodCall, result: Result){
        // A missing time becomes -1 and is ignored. Fractions are cut off before seeking in
        // seconds: 2.7 seeks to 2 s.
        val time = (call.argument<Double>("time") ?: -1.0).toLong()
        if(time >= 0){
            editor?.seek(time,TimeUnit.SECONDS)
        }
        result.success(null)
    }

    fun currentPlayingTimeS(call: MethodCall, result: Result){
        // The controller position is divided by 1000.0, so 2500 is reported as 2.5; with no editor
        // the result is 0.0.
        var time = editor?.playerController?.currentPlayPosition ?: 0
        result.success(time / 1000.0)
    }

    fun updateImage(call: MethodCall, result: Result){
        VideoUtil.log("viewId=$viewId updateImage")
        // Replaces the source with a slideshow. Error -2 means the paths or duration are missing;
        // -3 means no surface size or editor exists yet.
        val imagePaths = call.argument<List<String>>("imagePaths")
        val durationMs = (call.argument<Double>("duration"))?.times(1000)?.toLong()
        if(!imagePaths.isNullOrEmpty() && durationMs != null){
            if(mViewWidth > 0 && mViewHeight > 0 && editor != null){
                VideoUtil.log("viewId=$viewId updateImage path=$imagePaths,durationMs=$durationMs")
                // Clearing videoPath makes later rebuilds, such as the one in saveMusicConfig,
                // pick image mode.
                this.imagePathList = imagePaths
                this.durationMs = durationMs
                seekTimeMs = 0
                videoPath = null
                updateImageActual()
                result.success(null)
            }else{
                result.error("-3","updateImage mViewWidth=$mViewWidth,mViewHeight=$mViewHeight,editor=$editor",null)
            }

        }else{
            result.error("-2","updateImage imagePaths=$imagePaths,durationMs=$durationMs",null)
        }

    }

    fun updateVideo(call: MethodCall, result: Result){
        // This mirrors updateImage for a single video and uses the same -2 and -3 error codes.
        val videoPath = call.argument<String>("videoPath")
        val durationMs = (call.argument<Double>("duration"))?.times(1000)?.toLong()
        if(!videoPath.isNullOrEmpty() && durationMs != null){
            if(mViewWidth > 0 && mViewHeight > 0 && editor != null){
                VideoUtil.log("viewId=$viewId updateVideo path=$videoPath,durationMs=$durationMs")
                this.videoPath = videoPath
                this.durationMs = durationMs
                seekTimeMs = 0
                // The image list is cleared because image mode takes priority whenever
                // imagePathList is not empty.
                imagePathList = null
                updateVideoActual()
                result.success(null)
            }else{
                result.error("-3","updateVideo mViewWidth=$mViewWidth,mViewHeight=$mViewHeight,editor=$editor",null)
            }
        }else{
            result.error("-2","updateVideo newVideoPath=$videoPath,durationMs=$durationMs",null)
        }

    }

    /**
     * The slideshow clips are swapped in the running editor without re-importing.
     * applySourceChange is what applies the new clips.
     */
    private fun updateImageActual(){
        VideoUtil.log("viewId=$viewId updateImageActual start 1")
        editor!!.sourcePartManager.updateAllClips(VideoUtil.getImageClips(imagePathList!!,durationMs,imageDurationMs,imageTransitionDurationMs))
        VideoUtil.log("viewId=$viewId updateImageActual applySourceChange start2")
        editor!!.applySourceChange()
        VideoUtil.log("viewId=$viewId updateImageActual applySourceChange end3")
        // Muting is applied again after the source changes.
        editor!!.setAudioSilence(true)
        VideoUtil.log("viewId=$viewId updateImageActual end4")
    }

    private fun updateVideoActual(){
        VideoUtil.log("viewId=$viewId updateVideoActual start 1")
        // The new video is parsed again here so the clip matches its actual properties.
        editor!!.sourcePartManager.updateAllClips(VideoUtil.getVideoClip(videoPath!!, VideoUtil.parseVideoData(videoPath!!),durationMs))
        VideoUtil.log("viewId=$viewId updateVideoActual applySourceChange start2")
        editor!!.applySourceChange()
        VideoUtil.log("viewId=$viewId updateVideoActual applySourceChange end3")
        editor!!.setAudioSilence(true)
        VideoUtil.log("viewId=$viewId updateVideoActual end4")
    }


    private var captionControllerList:List<AliyunPasterControllerCompoundCaption>? = null


    fun isPlaying(call: MethodCall, result: Result){
        result.success(editor?.isPlaying ?: false)
    }

    fun getVideoConfigPath(call: MethodCall, result: Result){
        result.success(videoConfigPath)
    }

    fun applyMusic(call: MethodCall, result: Result){
        result.success(null)
    }

    fun removeMusics(call: MethodCall, result: Result){
        result.success(null)
    }

    /**
     * Builds a project with one music track and returns the saved effect path. Start and duration
     * default to 0 when absent; the clips are rebuilt to the music's length first.
     */
    @Throws(IOException::class)
    fun saveMusicConfig(call: MethodCall, result: Result){
        val musicFilePaths = call.argument<List<String>>("musicFilePaths")
        val musicStartTimeMs = call.argument<Int>("musicStartTimeMs")?.toLong() ?: 0
        val musicDurationTimeMs = call.argument<Int>("musicDurationTimeMs")?.toLong() ?: 0
        if(musicFilePaths.isNullOrEmpty() || editor == null){
            result.error("-1","saveMusicConfig parma error",null)
            return
        }
        // The music duration becomes the clip length, so a 15000 ms track rebuilds the current
        // images or video to 15000 ms.
        durationMs = musicDurationTimeMs
        if(!imagePathList.isNullOrEmpty()){
            updateImageActual()
        }else{
            updateVideoActual()
        }
        editor!!.seek(0)
        // Mix and MV audio effects are cleared so earlier music does not stack with the new track.
        editor!!.resetEffect(EffectType.EFFECT_TYPE_MIX)
        editor!!.resetEffect(EffectType.EFFECT_TYPE_MV_AUDIO)
        VideoUtil.log("viewId= createVideoWithMusic musicFilePaths[0]=${musicFilePaths[0]}", "StarifyVideoPlatView")
        // Only the first path in musicFilePaths is used. It is placed at time 0 and cut from
        // musicStartTimeMs for musicDurationTimeMs.
        val trackAudioStream = TrackAudioStream.Builder()
            .source(Source(musicFilePaths[0]))
            .startTime(0, TimeUnit.MILLISECONDS)
            .streamStartTime(musicStartTimeMs,TimeUnit.MILLISECONDS)
            .streamDuration(musicDurationTimeMs,TimeUnit.MILLISECONDS)
            .audioWeight(100)
            .build()
        val musicId = editor!!.applyMusic(trackAudioStream)
        editor!!.applyMusicMixWeight(musicId, 100)
        // The effects are saved before stop, and the saved path is what Flutter receives.
        val path = editor!!.saveEffectToLocal()
        editor!!.stop()
        result.success(path)
    }

    fun applyFilter(call: MethodCall, result: Result){
        innerApplyFilter()
        result.success(null)
    }

    fun removeFilter(call: MethodCall, result: Result){
        innerRemoveFilter()
        result.success(null)
    }

    fun onResume(call: MethodCall, result: Result){
        // Only acts when the editor exists and is not playing: a paused editor resumes, otherwise
        // playback starts anew.
        if(editor?.isPlaying == false){
            if(editor?.isPaused == true){
                editor?.resume()
            }else{
                editor?.play()
            }
        }
        result.success(null)
    }

    fun onPause(call: MethodCall, result: Result){
        if(editor?.isPlaying == true){
            editor?.pause()
        }
        // Effects are saved on every pause request, even when nothing was playing.
        editor?.saveEffectToLocal()
        result.success(null)
    }

    fun resetVideo(call: MethodCall, result: Result){
        val newVideoPath = call.argument<String>("videoPath")
        // The duration is required: if it is missing, the !! throws and the error reaches Flutter
        // through the catch in onMethodCall.
        val durationMs = (call.argument<Double>("duration"))?.times(1000)?.toLong()!!
        VideoUtil.log("resetVideo viewId=$viewId videoPath=$newVideoPath,durationMs=$durationMs")
        // The clips are rebuilt only when the path or duration actually changed, so sending the
        // same values again does not reload the editor.
        if(this.videoPath != newVideoPath || this.durationMs != durationMs){
            this.videoPath = newVideoPath
            this.durationMs = durationMs
            // Clearing the image list switches later rebuilds to video mode, as updateVideo does.
            imagePathList = null
            VideoUtil.log("resetVideo updateVideoActual")
            updateVideoActual()
        }
        // The seek reset happens even when nothing changed.
        seekTimeMs = 0
        result.success(null)
    }

}
