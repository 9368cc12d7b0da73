package com.talvelin.flutter_zego_avatar

import android.util.Log

/**
 * The plugin's logging: debug and error lines to logcat under the caller's tag.
 */
object ZegoUtils {
    fun logD(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logE(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}
