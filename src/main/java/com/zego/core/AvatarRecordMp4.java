/*
 * Records rendered avatar frames into an MP4 file through an AVC MediaCodec and a MediaMuxer, with
 * optional audio from the inherited audio recorder. startRecord fits the config to the encoder and
 * creates the codec and muxer. It then starts a handler thread that takes frames and a separate
 * thread that drains encoded output into the muxer. recording() turns each frame's clock delta
 * into a presentation time and posts a job that converts the ARGB bitmap to YUV semi-planar bytes
 * and queues it to the codec. The muxer starts only once the video track, and the audio track when
 * audio is on, has been added, using flags shared with the parent class. stopRecord only signals;
 * the drain thread ends the stream, tears everything down and reports.
 */
package com.zego.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zego.avatar.OnRecordStartCallback;
import com.zego.avatar.OnRecordStopCallback;
import com.zego.avatar.ZegoAvatarErrorCode;
import com.zego.avatar.ZegoAvatarService;
import com.zego.avatar.ZegoCharacter;
import com.zego.avatar.bean.ZegoExpressionDetectMode;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AvatarRecordMp4 extends AvatarAudioRecorder {
    private final static String TAG = "AvatarRecordMp4";

    /**
     * Frame conversion and queueing run on this handler thread, so callers of recording() return
     * right away.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    private MediaMuxer mediaMuxerYUV = null;
    /**
     * Track index from addTrack, used for every video sample write.
     */
    private int mMuxerYUVTrackIndex = 0;

    private MediaCodec mediaCodecYUV;

    /**
     * Wall-clock time of the previous frame in ms; 0 means there was none yet, so the next delta
     * is 0.
     */
    private long mLastTimeMillis = 0;
    /**
     * Character timestamp of the previous frame, already in microseconds; 0 has the same meaning
     * as for the wall-clock field.
     */
    private long mLastTimeStamp = 0; // 可能重置

    /**
     * Frame size and rate are copied from the config after the capability check has adjusted it.
     */
    int m_width;
    int m_height;
    int m_framerate;
    int m_scaleWidth; // >0 宽 ,  高自动计算

    /**
     * Counts frames handed to the input path; reset to 0 when the drain thread starts.
     */
    private long mGenerateIndex = 0;

    private Context mContext = null;

    private String mOutPath;
    private Thread mEncoderThread = null;
    /**
     * Stored by stopRecord and called from the drain thread once teardown ends.
     */
    private OnRecordStopCallback mStopCallback = null;

    /**
     * The codec is stopped before the muxer. The muxer is released even when its stop throws (it
     * was never started, or got no sample). Returns false when any call throws; the track flags
     * are reset either way.
     */
    private boolean StopEncoder() {
        try {
            mediaCodecYUV.stop();
            mediaCodecYUV.release();
            try {
                mediaMuxerYUV.stop();
            } finally {
                mediaMuxerYUV.release();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Clearing the track flags means the next session's muxer starts only after its own
            // tracks are added.
            muxerStart = false;
            audioTrackOK = false;
            videoTrackOK = false;
        }
    }

    private boolean _stop() {
        return StopEncoder();
    }

    /**
     * 将argb编码成yuv
     *
     * @param argb 输入的原始argb数据
     * @param nv21 用于保存输出的yuv数据
     * @param alpha 用于保存 alpha 等中间数据
     * @param width 图像的宽度
     * @param height 图像的高度
     * @return nv21
     */
    private byte[] argbToNv21(int[] argb, byte[] nv21, byte[] alpha, int width, int height) {
        int y, u, v;
        int yIndex = 0;
        // Chroma bytes start right after the width*height luma bytes; a 4x2 image has luma at 0..7
        // and chroma at 8..11, 12 bytes in all.
        int uvStartIndex = width * height;
        int uvIndex = uvStartIndex;
        int a, r, g, b;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // The shift on a signed int can give a negative value, but the byte cast below
                // keeps only the low 8 bits, so the stored alpha byte is unchanged.
                a = (argb[index] & 0xff000000) >> 24;
                r = (argb[index] & 0xff0000) >> 16;
                g = (argb[index] & 0xff00) >> 8;
                b = (argb[index] & 0xff) >> 0;

                // well known RGB to YUV algorithm
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                // The three sums are fixed-point limited-range conversions; for white
                // (255,255,255) y comes to ((220*255+128)>>8)+16 = 235 and for black to 16.
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                // A plane of Y followed by interleaved U and V, each sampled by a factor of 2:
                //    every other pixel AND every other scanline.
                alpha[yIndex] = (byte) a;
                // Each value is clamped to 0..255 before the byte cast.
                nv21[yIndex++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));

                // Chroma is written once per 2x2 block, on even rows and even running pixel index.
                // For an even width that matches even columns, so in a 4-wide image row 0 writes
                // at columns 0 and 2 and row 1 writes nothing. The length test keeps both bytes
                // inside nv21.
                if (j % 2 == 0 && index % 2 == 0 && uvIndex <= nv21.length - 2) {
                    // The alpha buffer mirrors the same layout, with its chroma slots set to -128.
                    alpha[uvIndex] = -128;
                    nv21[uvIndex++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));

                    alpha[uvIndex] = -128;
                    nv21[uvIndex++] = (byte) ((v < 0) ? 0 : ((v <= 255) ? v : 255));
                }
                index++;
            }
        }
        return nv21;
    }

    private long computePresentationTime(long frameIndex) {
        // Frame index to microseconds plus a fixed 132 µs: at 30 fps, frame 3 gives 100000 + 132 =
        // 100132.
        return frameIndex * 1000000 / m_framerate + 132;
    }

    private void startThreadHandle(){
        // Any earlier input thread is stopped first, so only one thread takes frames.
        stopThreadHandle();
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void stopThreadHandle(){
        if (null != handlerThread){
            Log.d(TAG,"quit handlerThread");
            // Quitting the looper drops frame jobs that have not run yet.
            handlerThread.getLooper().quit();
            try {
                // Waits at most 5 s; the reference is cleared even if the thread is still
                // finishing.
                handlerThread.join(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handlerThread = null;
        }
    }

    /**
     * Scales to width w, keeping the aspect and using no filtering. For example, 1080x1920 to
     * 540 gives 540x960.
     */
    private Bitmap resizeBitmap(Bitmap inBitmap, int w){
        int srcW = inBitmap.getWidth(); int srcH = inBitmap.getHeight();
        float aspectRatio = ((float) srcW) / srcH;
        Log.d(TAG, "resizeBitmap aspectRatio:" + aspectRatio);
        int h =  Math.round(w / aspectRatio);
        Log.d(TAG, "resizeBitmap height:" + h);
        return Bitmap.createScaledBitmap(inBitmap, w, h, false);
    }

    /**
     * Drains encoder output until isRunning turns false, then ends the stream and drains the frames
     * the encoder still holds, then releases the codec and muxer, clears the timing state and
     * reports the stop on this thread. While paused, each pass sleeps 30 ms but still drains.
     */
    public void StartEncoderThread() {
        mEncoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // isRunning and the frame index are set on this thread as it begins.
                isRunning = true;
                mGenerateIndex = 0;
                boolean endQueued = false;
                boolean ended = false;
                // After isRunning turns false the loop keeps going until a buffer carrying the
                // end-of-stream flag has been drained.
                while (isRunning || !ended) {
                    if (isPause) {
                        try {
                            Thread.sleep(30);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // stopRecord has quit the input thread, so the end of stream follows the
                        // last frame.
                        if (!isRunning && !endQueued) {
                            // Retried on each pass until queueEndOfStream reports that it queued.
                            endQueued = queueEndOfStream(mediaCodecYUV);
                        }
                        // The output array is fetched again on each pass, as the codec may swap
                        // its buffers.
                        ByteBuffer[] outputBuffers = mediaCodecYUV.getOutputBuffers();
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        int outputBufferIndex = mediaCodecYUV.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                        // The output format arrives before the first encoded buffer. The video
                        // track is added then, and the muxer starts here only if audio is off or
                        // its track is already in; otherwise muxerStart stays false for now.
                        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            mMuxerYUVTrackIndex = mediaMuxerYUV.addTrack(mediaCodecYUV.getOutputFormat());
                            videoTrackOK = true;
                            if (!mAudio || audioTrackOK) {
                                mediaMuxerYUV.start();
                                muxerStart = true;
                            }
                        }

                        while (outputBufferIndex >= 0) {
                            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                            // Empty buffers carry no data, and samples that come before the muxer
                            // has started are not written.
                            if (bufferInfo.size > 0) {
                                outputBuffer.position(bufferInfo.offset);
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                if (muxerStart) {
                                    if (Debug){
                                        Log.d(TAG, "mp4Muxer,  writeSampleData " + mMuxerYUVTrackIndex + ", presentationTimeUs = " + bufferInfo.presentationTimeUs);
                                    }
                                    mediaMuxerYUV.writeSampleData(mMuxerYUVTrackIndex, outputBuffer, bufferInfo);
                                }
                            }
                            // The end-of-stream flag can come on a buffer of size 0, so it is read
                            // whatever the size.
                            ended |= (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                            // Each buffer is handed back so the codec can fill it again.
                            mediaCodecYUV.releaseOutputBuffer(outputBufferIndex, false);
                            outputBufferIndex = mediaCodecYUV.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failing codec ends the drain once stopping.
                        ended |= !isRunning;
                    }
                }

                long timeEnd = System.currentTimeMillis();
                // Teardown runs only after the drain, so the muxer has received every encoded
                // frame before it stops.
                boolean stopped = _stop();
                if (Debug)Log.d(TAG, "encodeMp4 cost:" + (System.currentTimeMillis() - timeEnd));
                // Zeroing these makes the next session's pts start from 0.
                mLastTimeMillis = 0;
                mLastTimeStamp = 0;
                mPtsStamp = 0;
                mPts = 0;
                // Success is reported when StopEncoder finished without an exception, RecordFailed
                // otherwise.
                if (null != mStopCallback) {
                    if (stopped) {
                        mStopCallback.callback(ZegoAvatarErrorCode.Success.getErrorCode(), "stop record ok");
                    } else {
                        mStopCallback.callback(ZegoAvatarErrorCode.RecordFailed.getErrorCode(), ZegoAvatarErrorCode.RecordFailed.getShowMsg());
                    }
                }
            }
        });
        mEncoderThread.start();
    }

    @Override
    public void pauseRecord() {
        // Only sets the flag: recording() drops frames while paused, and the drain thread keeps
        // draining.
        if (!isPause){
            isPause = true;
        }
    }

    @Override
    public void recording(final Bitmap bitmap, final ZegoCharacter character) {
        long delta_millis = 0;
        long delta_stamp_us = 0;
        // Deltas are computed under the lock shared with resumeRecord, and before the pause check,
        // so the last times advance even for dropped frames.
        synchronized (AvatarRecordMp4.this) {
            long timeStamp = character.getTimeStamp() * 1000; // (ms * 1000 us/ms)
            delta_stamp_us = mLastTimeStamp == 0 ? 0 : (timeStamp - mLastTimeStamp);
            mLastTimeStamp = timeStamp;
            long millis = System.currentTimeMillis();
            // Wall-clock delta in microseconds: frames 33 ms apart give 33000.
            delta_millis = mLastTimeMillis == 0 ? 0 : ((millis - mLastTimeMillis)) * 1000;
            mLastTimeMillis = millis;
        }

        if (isPause || !isRunning) {
            Log.w(TAG, "not running , or pause,  not recoding");
            return;
        }

        // Both clocks accumulate, but camera detect mode uses the wall clock and other modes use
        // the character timestamps; a first frame gets pts 0 and a frame 33 ms later gets 33000.
        mPts += delta_millis;
        mPtsStamp += delta_stamp_us;
        final long pts = (mDetectMode == ZegoExpressionDetectMode.Camera.getModel()) ? (mPts) : (mPtsStamp);
        if(Debug) Log.d(TAG, "recording pts = " + pts);
        // The handler is created in startRecord before the drain thread sets isRunning, so it
        // exists once the running check above passes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                long timeStart = System.currentTimeMillis();
                // Only non-null ARGB_8888 bitmaps are taken, since the conversion reads 32-bit
                // ARGB pixels.
                if (null == bitmap
                        || !bitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
                    Log.e(TAG, "bitmap format be ARGB_8888");
                    return;
                }

                // The size check uses the original bitmap, before any scaling.
                if (bitmap.getHeight() < m_height  || bitmap.getWidth() < m_width ) {
                    Log.e(TAG, "bitmap w , h error");
                    return;
                }
                Bitmap resizeBmp = null;
                if (m_scaleWidth > 0){
                    resizeBmp = resizeBitmap(bitmap, m_scaleWidth);
                }

                // getPixels copies the top-left m_width x m_height region with a row stride of
                // m_width.
                int[] pixels = new int[m_width * m_height];

                if (m_scaleWidth > 0) {
                    resizeBmp.getPixels(pixels, 0, m_width, 0, 0, m_width, m_height);
                } else {
                    bitmap.getPixels(pixels, 0, m_width, 0, 0, m_width, m_height);
                }

                // A semi-planar frame needs width*height*3/2 bytes; 720x1280 needs 1382400.
                byte[] nv21 = new byte[m_height * m_width * 3 / 2];
                byte[] alpha = new byte[m_height * m_width * 3 / 2];

                argbToNv21(pixels, nv21, alpha, m_width, m_height);
                try {
                    ByteBuffer[] inputBuffers = mediaCodecYUV.getInputBuffers();
                    // Waits up to TIMEOUT_USEC for a free input buffer; if none comes, the frame
                    // is skipped, though mGenerateIndex still counts it.
                    int inputBufferIndex = mediaCodecYUV.dequeueInputBuffer(TIMEOUT_USEC);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        inputBuffer.put(nv21);
                        // The whole frame is queued with the computed pts and no flags.
                        mediaCodecYUV.queueInputBuffer(inputBufferIndex, 0, nv21.length, pts, 0);
                    }
                    mGenerateIndex++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the resized copy is recycled. The caller's bitmap is left alone, also when
                // scaling to its own size hands back the same bitmap.
                if (resizeBmp != null && resizeBmp != bitmap) resizeBmp.recycle();
                if (Debug) Log.d(TAG, "input a bitmap cost:" + (System.currentTimeMillis() - timeStart));

            }
        });
    }

    @Override
    public void resumeRecord() {
        if (isPause) {
            synchronized (AvatarRecordMp4.this) {
                // Zeroing the last times under the lock makes the first frame after resume add a
                // delta of 0, so the paused gap is left out of the pts.
                mLastTimeStamp = 0;
                mLastTimeMillis = 0;
                isPause = false;
            }
        }
    }

    @Override
    public boolean startRecord(AvatarRecordConfigInner config, OnRecordStartCallback startCallback) {
        Log.w(TAG, "startRecord " + config.toString());
        // A session that is already running is rejected with InRecording.
        if (isRunning) {
            if (null != startCallback) {
                startCallback.callback(ZegoAvatarErrorCode.InRecording.getErrorCode(), "had started , no need started");
            }
            return false;
        }

        // The check edits config in place, so the fields read below are the adjusted ones.
        if (0 > AvatarRecordCapability.checkSupportRecordConfigParam(AvatarRecordCapability.getCodecAvcCapabilities(), config)) {
            if (null != startCallback) {
                startCallback.callback(ZegoAvatarErrorCode.RecordingCapabilitiesFailed.getErrorCode(), "for param, mp4 encoder not get valid config");
            }
            return false;
        }

        mContext = config.context;
        mOutPath = config.getVideoPath();
        this.m_width = config.width;
        this.m_height = config.height;
        m_framerate = config.frameRate;
        // Read once per session; it picks which clock drives the pts in recording().
        mDetectMode = ZegoAvatarService.getDetectExpressionMode();
        m_scaleWidth = config.getScaleWidth();

        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.width, config.height);
            // Semi-planar input matches the capability check and the byte layout argbToNv21
            // writes.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.frameInterval);

            // The muxer is made first, so the catch block can release it when codec setup fails.
            mediaMuxerYUV = new MediaMuxer(mOutPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);// 创建视频混合器，并且指定输出文件的路径

            mediaCodecYUV = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mediaCodecYUV.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); // 配置编码器
            mediaCodecYUV.start();
            // Audio setup sits in the same try, so its failure also aborts the start.
            initAudioCodec(config.recordAudio, MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (null != mediaMuxerYUV) {
                mediaMuxerYUV.release();
            }
            if (null != startCallback) {
                startCallback.callback(ZegoAvatarErrorCode.RecordingConfigFailed.getErrorCode(), "create/config codec or muxer, failed");
            }
            return false;
        }

        // Clock state is cleared before any thread can deliver frames.
        mLastTimeMillis = 0;
        mLastTimeStamp = 0;
        mPtsStamp = 0;
        mPts = 0;
        if (mAudio){
            // The audio side gets the same muxer, so both tracks land in one file.
            StartAudioEncoderThread(mediaMuxerYUV);
            startAudioThreadHandle();
        }
        // The input thread starts before the drain thread sets isRunning, so the handler is ready
        // when recording() first passes its check.
        startThreadHandle();
        StartEncoderThread();
        return true;
    }

    @Override
    public void stopRecord(OnRecordStopCallback stopCallback) {
        // Stored first, since the drain thread reads it only after teardown.
        mStopCallback = stopCallback;
        // Only flips flags and quits the handler threads, the frame thread before isRunning turns
        // false. The encoder thread notices, ends the stream, drains it, tears down, and then
        // calls mStopCallback.
        isPause = false;
        if (mAudio){
            isAudioRunning = false;
            stopAudioThreadHandle();
        }
        stopThreadHandle();
        isRunning = false;
    }

    @Override
    public int getRecordMode() {
        return 2;
    }

}
