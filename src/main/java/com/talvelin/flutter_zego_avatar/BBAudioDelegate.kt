/*
 * Forwards recorded audio frames to the avatar SDK through AudioDataDelegate, but only between
 * onStart and onStop. Each frame is copied into a reused direct buffer before it goes to
 * sendAudioData.
 */
package com.talvelin.flutter_zego_avatar

import com.zego.avatar.AudioDataDelegate
import java.nio.ByteBuffer

class BBAudioDelegate : AudioDataDelegate() {
    var cacheByteBuffer: ByteBuffer? = null

    var onStarted = false

    override fun onDestroy() {

    }

    override fun onStart() {
        onStarted = true
    }

    override fun onStop() {
        onStarted = false
    }

    fun onRecordAudioFrame(sampleRate: Int?, channels: Int?, samples: Int?, data: ByteArray?) {
        if (!onStarted || data == null) {
            return
        }
        // The buffer is reallocated only when the frame size changes: a 3840-byte frame after
        // 1920-byte frames allocates a new one, while equal sizes reuse it.
        if (cacheByteBuffer == null || cacheByteBuffer!!.capacity() != data.size) {
            cacheByteBuffer?.clear()
            cacheByteBuffer = null
            cacheByteBuffer = ByteBuffer.allocateDirect(data.size)
        } else {
            cacheByteBuffer!!.clear()
        }
        cacheByteBuffer?.put(data)
        sendAudioData(cacheByteBuffer, data.size, 1, 0)
        cacheByteBuffer?.clear()
    }
}
