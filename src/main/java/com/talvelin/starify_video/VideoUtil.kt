/*
 * Collects helpers for an Aliyun short-video edit, plus unit conversion, logging and thread
 * dispatch. parseVideoData reads a file's size, rotation and duration into a VideoData.
 * getVideoClip then uses that duration to repeat or trim the source to a target length.
 * getImageClips builds a slideshow that cycles through images joined by fades, and
 * getOutputVideoParam gives fixed 720x1280 H.264 settings for the encoder. Background work goes
 * through one shared single-thread executor, and results can be posted back to the main looper.
 */
package com.talvelin.starify_video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import com.aliyun.svideosdk.common.struct.common.AliyunClip
import com.aliyun.svideosdk.common.struct.common.AliyunImageClip
import com.aliyun.svideosdk.common.struct.common.AliyunVideoClip
import com.aliyun.svideosdk.common.struct.common.AliyunVideoParam
import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode
import com.aliyun.svideosdk.common.struct.common.VideoQuality
import com.aliyun.svideosdk.common.struct.effect.TransitionFade
import com.aliyun.svideosdk.common.struct.encoder.VideoCodecs
import com.aliyun.svideosdk.transcode.NativeParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object VideoUtil {

    /**
     * Default tag for log, so every message from this object can be filtered under one name.
     */
    const val TAG = "StarifyVideo"

    /** 根据手机分辨率从 dp 单位转成为 px */
    fun dip2px(context: Context, dipValue: Float): Int {
        val scale: Float = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 is 27.5, which becomes 28.
        return (dipValue * scale + 0.5f).toInt()
    }

    /**
     * 转换手机分辨率 dp to px
     */
    fun dp2px(context: Context, dp: Float): Float {
        // Unlike dip2px, returns the unrounded float, so 10 dp at density 2.75 stays 27.5.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp,
            context.resources.displayMetrics
        )
    }

    /**
     * 按照指定格式，格式化输出时间
     *
     * @param pattern 时间格式
     * @param currentMs 时间戳ms
     *
     * @return 格式化时间
     */
    fun formatTimer(pattern: String = "yyyy-MM-dd-HH-mm-ss", currentMs: Long = Date().time): String {
        // Locale.US keeps digits and separators in ASCII whatever the device locale is; with the
        // defaults this formats the current time.
        return SimpleDateFormat(pattern, Locale.US).format(Date(currentMs))
    }

    /**
     * 获取图片列表
     *
     * @param imagePathList 图片路径列表
     * @param totalDurationMs 总时长
     * @param imageDurationMs 单张图片时长
     * @param imageTransitionDurationMs 图片转场时长
     *
     * @return  AliyunClip 列表
     */
    fun getImageClips(
        imagePathList: List<String>,
        totalDurationMs: Long,
        imageDurationMs: Long,
        imageTransitionDurationMs: Long
    ): List<AliyunClip> {
        val imageClips = arrayListOf<AliyunClip>()
        // Each transition overlaps the next image, so an image advances the timeline by its
        // duration minus the transition. The end target is shortened by one transition too.
        val cutImageDurationMs = imageDurationMs - imageTransitionDurationMs
        val newTotalDurationMs = totalDurationMs - imageTransitionDurationMs
        var durationMs = 0L
        var imageIndex = 0

        // An empty path list yields an empty clip list.
        if (imagePathList.isEmpty()) {
            return imageClips
        }

        // Example: total 10000, image 3000, transition 500 gives step 2500 and target 9500. Clips
        // are added at 0, 2500 and 5000 (reaching 7500), and the loop stops because 10000 > 9500.
        while (durationMs + cutImageDurationMs <= newTotalDurationMs) {
            // Wraps back to the first image so paths repeat in order when there are fewer images
            // than slots.
            if (imageIndex >= imagePathList.size) {
                imageIndex = 0
            }
            val transitionFade = TransitionFade()
            // The overlap is the transition value multiplied by 1000, while clip durations are
            // passed in milliseconds as given.
            transitionFade.overlapDuration =
                imageTransitionDurationMs * 1000
            val imageClip = AliyunImageClip.Builder().source(imagePathList[imageIndex]).transition(
                transitionFade
            ).duration(imageDurationMs)
                .build()
            imageClips.add(imageClip)
            imageIndex++
            durationMs += cutImageDurationMs
        }

        // 剩余时长不足一张完整图片时，补一张截短的图片
        if (durationMs + cutImageDurationMs > newTotalDurationMs && durationMs < newTotalDurationMs) {
            // After the loop, imageIndex can equal the list size, so the tail clip wraps to the
            // first image.
            val index = if (imageIndex < imagePathList.size) {
                imageIndex
            } else {
                0
            }
            val transitionFade = TransitionFade()
            transitionFade.overlapDuration =
                imageTransitionDurationMs * 1000
            // Continuing the example, the tail lasts 10000 - 7500 = 2500, shorter than a full 3000
            // image. It is added only when some time remains before the shortened target.
            val imageClip = AliyunImageClip.Builder().source(imagePathList[index])
                .transition(transitionFade)
                .duration(totalDurationMs - durationMs)
                .build()
            imageClips.add(imageClip)
        }
        return imageClips
    }

    /**
     * 获取输出参数，输出尺寸固定为 720x1280
     *
     * @param width 视频宽（仅用于日志）
     * @param height 视频高（仅用于日志）
     * @param displayMode 拉伸方式
     *
     * @return  AliyunVideoParam 视频参数
     */
    fun getOutputVideoParam(
        width: Int,
        height: Int,
        displayMode: VideoDisplayMode
    ): AliyunVideoParam {
        // The width and height arguments appear only in this log line; they do not affect the
        // output size.
        log("getOutputVideoParam outputWidth=720 outputHeight=1280 width=$width height=$height")
        // Every call returns the same settings: 30 fps, GOP 250, CRF 23, 720x1280, hardware H.264.
        // Only the scale mode comes from the caller.
        return AliyunVideoParam.Builder()
            // 帧率
            .frameRate(30)
            // 关键帧间隔（GOP）
            .gop(250)
            // 恒定速率因子
            .crf(23)
            // 视频质量
            .videoQuality(VideoQuality.SSD)
            // 拉伸方式
            .scaleMode(displayMode)
            // 输出宽
            .outputWidth(720)
            // 输出高
            .outputHeight(1280)
            // 硬件编码H.264
            .videoCodec(VideoCodecs.H264_HARDWARE)
            .build()
    }

    /**
     * 将输入视频重复拼接到指定时长
     *
     * @param videoPath 视频路径
     * @param videoData 视频信息
     * @param durationMs 目标时长ms
     *
     * @return AliyunClip 列表
     */
    fun getVideoClip(
        videoPath: String,
        videoData: VideoData,
        durationMs: Long
    ): List<AliyunClip> {
        // videoDuration is treated as microseconds here and converted to milliseconds for all
        // later arithmetic.
        val inputVideoDurationMs = TimeUnit.MICROSECONDS.toMillis(
            videoData.videoDuration
        )
        log("parse video end : videoWidth=" + videoData.videoWidth + ",videoHeight=" + videoData.videoHeight + ",videoDuration=" + videoData.videoDuration + ",inputVideoDurationMs=" + inputVideoDurationMs + ",durationMs=" + durationMs)
        val videoClips = ArrayList<AliyunClip>()
        var count = 0
        // An input no longer than the target is repeated. A longer one is trimmed in the else
        // branch.
        if (inputVideoDurationMs <= durationMs) {
            //输入视频时长小于指定裁剪时长
            var total: Long = 0
            // Appends whole copies of the input while they still fit. For example, a 4000 ms input
            // and a 10000 ms target give two full copies (8000 ms), then a 2000 ms clip cut from
            // the start. An input whose duration reads as 0 gets only that clip, cut as a long
            // input is.
            while (inputVideoDurationMs > 0 && total + inputVideoDurationMs <= durationMs) {
                val videoClip = AliyunVideoClip.Builder().source(videoPath)
                    .startTime(0L)
                    .endTime(inputVideoDurationMs)
                    .duration(inputVideoDurationMs)
                    .build()
                videoClips.add(videoClip)
                count++
                total += inputVideoDurationMs
                log(" getVideoClip " + count + " , total=" + total + ",inputV=" + inputVideoDurationMs)
            }
            // Fills the remaining time with one clip cut from the start of the input. It is
            // skipped when the full copies land exactly on the target.
            if (total < durationMs) {
                val endDur = durationMs - total
                val lastVideoClip = AliyunVideoClip.Builder().source(videoPath)
                    .startTime(0L)
                    .endTime(endDur)
                    .duration(endDur)
                    .build()
                videoClips.add(lastVideoClip)
                total += endDur
                log(" getVideoClip last total=" + total + ",endDur=" + (durationMs - total))
            }
        } else {
            // A single clip keeps the first durationMs of the input.
            val videoClip = AliyunVideoClip.Builder().source(videoPath)
                .startTime(0L)
                .endTime(durationMs)
                .duration(durationMs)
                .build()
            videoClips.add(videoClip)
        }
        return videoClips
    }

    /**
     * 打印消息
     *
     * @param msg 打印消息
     * @param tag 打印tag
     */
    fun log(msg: String?, tag: String = TAG) {
        // A null message is logged as an empty string.
        Log.d(tag, msg ?: "")
    }

    /**
     * 解析输入视频
     *
     * @param videoPath 视频路径
     *
     * @return VideoData 视频信息
     */
    fun parseVideoData(videoPath: String): VideoData {
        val nativeParser = NativeParser()
        // The parser is released and disposed even when init or a read throws.
        try {
            // If init throws, the exception propagates to the caller after the finally block has
            // run.
            nativeParser.init(videoPath)

            // 6: 视频宽, 7: 视频高
            var width = nativeParser.getValue(6).toInt()
            var height = nativeParser.getValue(7).toInt()
            var rotation: Int = 0
            var videoDuration: Long = 0
            // Only rotation and duration are guarded; if reading width or height throws, the whole
            // parse fails. A failure here leaves rotation 0 and duration 0.
            try {
                // 14: 旋转角度, 3: 视频时长
                rotation = nativeParser.getValue(14).toInt()
                videoDuration = nativeParser.getValue(3).toLong()
            } catch (e: Exception) {
                // 解析失败时保持默认值
            }

            // For a quarter-turn rotation, width and height are swapped so VideoData holds the
            // size as displayed, e.g. 1920x1080 rotated 90 becomes 1080x1920.
            if (rotation == 90 || rotation == 270) {
                val temp = height
                height = width
                width = temp
            }

            // Duration is passed on in the parser's unit, which getVideoClip converts from
            // microseconds.
            return VideoData(width, height, videoDuration)
        } finally {
            nativeParser.release()
            nativeParser.dispose()
        }
    }

    /** 根据手机的分辨率从 px(像素) 的单位 转成为 dp */
    fun px2dip(context: Context, pxValue: Float): Int {
        val scale: Float = context.resources.displayMetrics.density
        // Same rounding as dip2px in reverse: 28 px at density 2.75 is about 10.18, which becomes
        // 10.
        return (pxValue / scale + 0.5f).toInt()
    }

    /**
     * 将px值转换为sp值，保证文字大小不变
     */
    fun px2sp(context: Context, pxValue: Float): Int {
        // scaledDensity includes the user's font-size setting, so the result follows that setting
        // as well as screen density.
        val fontScale: Float = context.resources.displayMetrics.scaledDensity
        return (pxValue / fontScale + 0.5f).toInt()
    }


    /**
     * Both null counts as equal and exactly one null as unequal. Otherwise lists match when sizes
     * agree and elements are equal pair by pair in order, so two empty lists are equal.
     */
    fun <T> isEqual(first: List<T>?, second: List<T>?): Boolean {
        if (first == null && second == null) return true
        if (first == null || second == null) return false
        if (first.size != second.size) return false
        return first.zip(second).all { it.first == it.second }
    }

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * One shared worker thread, so tasks passed to runOnSingleThread run one at a time in
     * submission order.
     */
    private val singleThreadPool: ExecutorService = Executors.newSingleThreadExecutor()

    fun runOnSingleThread(command: Runnable) {
        singleThreadPool.execute(command)
    }

    fun runOnUiThread(r: Runnable) {
        // Always posts, even when already on the main thread, so r runs later in the message queue
        // and not inline.
        uiHandler.post(r)
    }

    /**
     * 将sp值转换为px值，保证文字大小不变
     */
    fun sp2px(context: Context, spValue: Float): Int {
        val fontScale: Float = context.resources.displayMetrics.scaledDensity
        // Inverse of px2sp, scaling by scaledDensity and rounding to the nearest pixel for
        // positive values.
        return (spValue * fontScale + 0.5f).toInt()
    }
}
