/*
 * Forwards VOD upload events from VODUploadClient to Flutter over a MethodChannel. Token expiry,
 * failure and success each post a map with success, errCode and errMsg to onUploadVideoCompletion.
 * Progress posts a ratio to onUploadVideoProgress. Each invokeMethod is moved to the UI thread
 * through VideoUtil.runOnUiThread, and retry events are only logged. When a file starts uploading,
 * the callback hands the auth and address it was built with back to the same uploader.
 */
package com.talvelin.starify_video

import com.alibaba.sdk.android.vod.upload.VODUploadCallback
import com.alibaba.sdk.android.vod.upload.VODUploadClient
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo
import io.flutter.plugin.common.MethodChannel

class InnerUploadCallback(
    private  var channel: MethodChannel,
    private val uploader: VODUploadClient,
    private val uploadVideoAddress: String,
    private val uploadVideoAuth: String
) : VODUploadCallback() {

    companion object {
        private const val TAG = "StarifyVideoPlatView"
    }

    override fun onUploadTokenExpired() {
        VideoUtil.log(" onUploadTokenExpired ", TAG)
        super.onUploadTokenExpired()
        // MethodChannel.invokeMethod must run on the platform main thread, so the call is posted
        // there instead of made on the callback's thread.
        VideoUtil.runOnUiThread {
            val map = mutableMapOf<String, Any?>()
            map["success"] = false
            // -1 marks token expiry, set apart from 0 for success and the string codes passed on
            // from onUploadFailed.
            map["errCode"] = -1
            map["errMsg"] = "token expired!"
            channel.invokeMethod("onUploadVideoCompletion", map)
        }
    }

    override fun onUploadFailed(info: UploadFileInfo?, code: String?, message: String?) {
        super.onUploadFailed(info, code, message)
        VideoUtil.log(" onUploadFailed code=$code message=$message ", TAG)
        VideoUtil.runOnUiThread {
            val map = mutableMapOf<String, Any?>()
            map["success"] = false
            map["errCode"] = code
            map["errMsg"] = "export success!"
            channel.invokeMethod("onUploadVideoCompletion", map)
        }
    }

    override fun onUploadProgress(
        info: UploadFileInfo?,
        uploadedSize: Long,
        totalSize: Long
    ) {
        super.onUploadProgress(info, uploadedSize, totalSize)
        // Multiplying by 1.0f makes this a float division, so 50 of 200 bytes gives 0.25 rather
        // than 0; Flutter receives a 0 to 1 ratio, not a percentage.
        val progress = uploadedSize * 1.0f / totalSize
        VideoUtil.log(
            "onUploadProgress progress=$progress uploadedSize=$uploadedSize totalSize=$totalSize ",
            TAG
        )
        VideoUtil.runOnUiThread {
            val map = mutableMapOf<String, Any?>()
            map["uploadVideoProgress"] = progress
            channel.invokeMethod("onUploadVideoProgress", map)
        }
    }

    override fun onUploadRetry(code: String?, message: String?) {
        super.onUploadRetry(code, message)
        VideoUtil.log("onUploadRetry code=$code message=$message", TAG)
    }

    override fun onUploadRetryResume() {
        VideoUtil.log(" onUploadRetryResume ", TAG)
        super.onUploadRetryResume()
    }

    override fun onUploadStarted(uploadFileInfo: UploadFileInfo?) {
        super.onUploadStarted(uploadFileInfo)
        VideoUtil.log(" onUploadStarted ", "onUploadStarted")
        VideoUtil.log(" onUploadStarted ", "filepath= ${uploadFileInfo?.filePath}")
        VideoUtil.log(" onUploadStarted ", "endpoint= ${uploadFileInfo?.endpoint}")
        VideoUtil.log(" onUploadStarted ", "bucket= ${uploadFileInfo?.bucket}")
        VideoUtil.log(" onUploadStarted ", "filepath= ${uploadFileInfo?.filePath}")
        // Passes the auth and address given at construction to the uploader for this file. Every
        // file started through this callback gets the same pair.
        uploader.setUploadAuthAndAddress(uploadFileInfo, uploadVideoAuth, uploadVideoAddress)
    }

    override fun onUploadSucceed(info: UploadFileInfo?) {
        super.onUploadSucceed(info)
        VideoUtil.log(" onUploadSucceed ", TAG)
        VideoUtil.runOnUiThread {
            val map = mutableMapOf<String, Any?>()
            map["success"] = true
            map["errCode"] = 0
            map["errMsg"] = "export success!"
            channel.invokeMethod("onUploadVideoCompletion", map)
        }
    }

}
