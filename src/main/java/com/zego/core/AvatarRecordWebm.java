/*
 * Records avatar frames as VP8 webm with transparency by splitting each ARGB bitmap into two YUV
 * 4:2:0 frames: one with the colour, and one whose luma is the alpha channel with neutral chroma.
 * recording posts each frame to a handler thread, which converts it and queues the two frames into
 * two VP8 encoders with the same timestamp. A separate encoder thread drains both codecs into two
 * MediaMuxer webm files in the app's external files directory. Once stopRecord clears isRunning,
 * that thread ends both streams, stops codecs and muxers, calls native encodeWebm to merge colour,
 * alpha and audio into the configured path, and reports through the stop callback.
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

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Relies on AvatarAudioRecorder for the running and pause flags, the pts accumulators, the detect
 * mode, the audio codec and the shared muxerStart, audioTrackOK and videoTrackOK flags that gate
 * muxing.
 */
public class AvatarRecordWebm extends AvatarAudioRecorder {
    private static final String TAG = "AvatarRecordWebm";

    private static final String VPX_DECODER_NAME = "OMX.google.vpx.decoder";
    private static final String VPX_ENCODER_NAME = "OMX.google.vpx.encoder";
    private static final String VP8_MIME = MediaFormat.MIMETYPE_VIDEO_VP8;

    private static final String BASIC_IVF = "video_176x144_vp8_basic.ivf";

    /**
     * Audio format codes passed to encodeWebm; getAudioFormatFromMime maps the audio mime type to
     * one of them.
     */
    public static final int F_AUDIO_NONE = 0;
    public static final int F_AUDIO_OPUS = 1;
    public static final int F_AUDIO_VORBIS = 2;


    /**
     * Receives the colour track and, when audio is recorded, the audio track, since
     * StartAudioEncoderThread is given this muxer.
     */
    private MediaMuxer mediaMuxerYUV = null;
    private int mMuxerYUVTrackIndex = 0;

    private MediaMuxer mediaMuxerAlpha = null;
    private int mMuxerAlphaTrackIndex = 0;

    /**
     * When above zero, every bitmap is scaled to this width, keeping its aspect ratio, before
     * pixels are read; m_width and m_height are the encoder frame size and the region read from
     * each bitmap.
     */
    int m_scaleWidth = 0;
    int m_width = 0;
    int m_height = 0;
    int m_framerate = 0;

    private MediaCodec mediaCodecYUV;
    private MediaCodec mediaCodecAlpha;

    private Handler handler;
    private HandlerThread handlerThread;

    private Thread mEncoderThread;
    /**
     * Previous frame's wall clock in milliseconds and character timestamp scaled by 1000; zero
     * means no previous frame, so the next delta is zero.
     */
    private long mLastTimeMillis = 0;
    private long mLastTimeStamp = 0;
    private long mGenerateIndex = 0;

    /**
     * Static, so the paths written by the latest startRecord are the ones every instance merges.
     */
    private static String pathYUV;
    private static String pathAlpha;

    private String mOutPath;
    private Context mContext = null;
    /**
     * Stored by stopRecord and invoked later from the encoder thread, not from the caller's
     * thread.
     */
    private OnRecordStopCallback mStopCallback = null;

    /**
     * Codecs are stopped before muxers. Stopping a MediaMuxer finalizes its file, so this must
     * finish before encodeWebm reads the files. Each muxer is released even when its stop throws
     * (it was never started, or got no sample); false is returned then. The flags are reset either
     * way, so the next session waits for its tracks again.
     */
    private boolean StopEncoder() {
        try {
            mediaCodecYUV.stop();
            mediaCodecYUV.release();
            mediaCodecAlpha.stop();
            mediaCodecAlpha.release();
            try {
                mediaMuxerYUV.stop();
            } finally {
                mediaMuxerYUV.release();
                try {
                    mediaMuxerAlpha.stop();
                } finally {
                    mediaMuxerAlpha.release();
                }
            }
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            muxerStart = false;
            audioTrackOK = false;
            videoTrackOK = false;
        }
    }

    private boolean _stop() {
        return StopEncoder();
    }

    // Converts ARGB pixels to NV21; the alpha channel is written as the luma plane of a second frame.
    private byte[] argbToNv21(int[] argb, byte[] yuv, byte[] alpha, int width, int height) {
        // Output layout is a full luma plane followed by interleaved chroma; for 4x2 pixels,
        // frameSize is 8, luma fills bytes 0 to 7 and U,V pairs start at byte 8 of a 12-byte
        // buffer.
        int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;

        int a, R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Each int pixel is packed with alpha in the top byte, red, green, then blue, as
                // Bitmap.getPixels returns them.
                a = (argb[index] & 0xff000000) >> 24;
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;
                // Integer RGB to studio-range YUV; white (255,255,255) gives Y =
                // ((220*255+128)>>8)+16 = 235 and U = V = 128, black gives Y = 16 and U = V = 128.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // The alpha value takes the same position in the alpha frame's luma plane that Y
                // takes in the colour frame.
                alpha[yIndex] = (byte) a;
                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma is taken from one pixel of each 2x2 block: even rows and even pixel
                // positions; for an even width, index parity equals column parity.
                if (j % 2 == 0 && index % 2 == 0) {
                    // Leaves room for both bytes of the pair; with a 12-byte buffer, writing stops
                    // once uvIndex passes 10.
                    if(uvIndex <= (yuv.length - 2)) {
                        // -128 as a byte is 0x80, the neutral chroma value 128, so the alpha frame
                        // carries only grey levels.
                        alpha[uvIndex] = (byte) -128;
                        yuv[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                        alpha[uvIndex] = (byte) -128;
                        yuv[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    }
                }

                index++;
            }
        }
        return yuv;
    }

    private long computePresentationTime(long frameIndex) {
        // Presentation time in microseconds from a frame index; at 25 fps, frame 3 gives 132 +
        // 3*1000000/25 = 120132.
        return 132 + frameIndex * 1000000L / m_framerate;
    }

    /**
     * Native merge step; it gets the two files finished by StopEncoder, the audio code from
     * getAudioFormatFromMime and the output path from the record config.
     */
    private native void encodeWebm(String yuvPath, int audioFormat, String alphaPath, String outPath);

    /**
     * audioMimeType is set by the superclass's audio setup; null or any mime other than Opus and
     * Vorbis yields F_AUDIO_NONE.
     */
    private int getAudioFormatFromMime() {
        if(audioMimeType != null) {
            if(audioMimeType.equals(MediaFormat.MIMETYPE_AUDIO_OPUS)) {
                return F_AUDIO_OPUS;
            }else if(audioMimeType.equals(MediaFormat.MIMETYPE_AUDIO_VORBIS)) {
                return F_AUDIO_VORBIS;
            }
        }
        return F_AUDIO_NONE;
    }

    private Bitmap resizeBitmap(Bitmap bitmap, int w) {
        // Height follows the source aspect ratio; 720x1280 scaled to width 360 gives aspect 0.5625
        // and height round(360/0.5625) = 640.
        float aspectRatio = (float) bitmap.getWidth()/ bitmap.getHeight();
        Log.d(TAG, "resizeBitmap aspectRatio:" + aspectRatio);
        int h = Math.round(w / aspectRatio);
        Log.d(TAG, "resizeBitmap height:" + h);

        // Filtering is off, so scaling picks nearest pixels.
        return Bitmap.createScaledBitmap(bitmap,  w, h, false);
    }


    /**
     * Any previous input thread is quit first, so frames from recording are converted one at a
     * time and in posting order on a single thread.
     */
    private void startThreadHandle() {
        stopThreadHandle();
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void stopThreadHandle() {
        if (handlerThread != null) {
            Log.d(TAG, "quit handlerThread");
            // Looper.quit ends the loop without running messages still queued, so frames posted
            // but not yet converted are dropped; join waits up to five seconds for the frame in
            // progress.
            handlerThread.getLooper().quit();
            try {
                handlerThread.join(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handlerThread = null;
        }
    }

    public void StartEncoderThread(){
        mEncoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // recording ignores frames until this flag is set, so no frame is queued before
                // draining has begun.
                isRunning = true;

                mGenerateIndex = 0;
                boolean yuvEndQueued = false, alphaEndQueued = false;
                boolean yuvEnded = false, alphaEnded = false;
                // Keeps draining after stop until both codecs have delivered a buffer flagged end
                // of stream, so the last frames reach the files.
                while (isRunning || !yuvEnded || !alphaEnded) {

                    // Pausing only slows the loop; output already produced keeps being drained.
                    if(isPause) {
                        try {
                            Thread.sleep(30);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // stopRecord has quit the input thread, so the end of stream follows the
                        // last frame.
                        if (!isRunning && !yuvEndQueued) {
                            // The flag keeps the end-of-stream request repeating on later passes
                            // until queueEndOfStream returns true.
                            yuvEndQueued = queueEndOfStream(mediaCodecYUV);
                        }
                        // Indexes from dequeueOutputBuffer point into this buffer array.
                        ByteBuffer[] outputBuffers = mediaCodecYUV.getOutputBuffers();
                        MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
                        int outputBufIndex = mediaCodecYUV.dequeueOutputBuffer(outBuffInfo, TIMEOUT_USEC);
                        // The format arrives before the first encoded buffer; the track is added
                        // then, and the muxer starts here only when there is no audio or the audio
                        // track is already in.
                        if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            mMuxerYUVTrackIndex = mediaMuxerYUV.addTrack(mediaCodecYUV.getOutputFormat());
                            Log.d(TAG,"audiomuxer, add video, mMuxerYUVTrackIndex:" + mMuxerYUVTrackIndex);
                            videoTrackOK = true;
                            if(!mAudio || audioTrackOK) {
                                mediaMuxerYUV.start();
                                muxerStart = true;
                            }
                        }

                        // Drains every buffer available in this pass; any negative result, such as
                        // try-again-later, ends the inner loop.
                        while (outputBufIndex >= 0) {
                            ByteBuffer outBuff = outputBuffers[outputBufIndex];

                            // Buffers of size zero, such as one carrying only the end-of-stream
                            // flag, are not written but are still released.
                            if (outBuffInfo.size > 0) {
                                outBuff.position(outBuffInfo.offset);
                                outBuff.limit(outBuffInfo.offset + outBuffInfo.size);
                                // While muxerStart is false, encoded colour samples are released
                                // without being written.
                                if (muxerStart) {
                                    mediaMuxerYUV.writeSampleData(mMuxerYUVTrackIndex, outBuff, outBuffInfo);
                                }

                                if(Debug) {
                                    Log.d(TAG, "audiomuxer,  mMuxerYUVTrackIndex " + mMuxerYUVTrackIndex + ", size = " + outBuffInfo.size);
                                }
                            }

                            yuvEnded |= (outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                            mediaCodecYUV.releaseOutputBuffer(outputBufIndex, false);
                            outputBufIndex = mediaCodecYUV.dequeueOutputBuffer(outBuffInfo, TIMEOUT_USEC);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failing codec ends its drain once stopping.
                        yuvEnded |= !isRunning;
                    }


                    try {
                        if (!isRunning && !alphaEndQueued) {
                            alphaEndQueued = queueEndOfStream(mediaCodecAlpha);
                        }
                        ByteBuffer[] outputBuffers = mediaCodecAlpha.getOutputBuffers();
                        MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
                        int outputBufIndex = mediaCodecAlpha.dequeueOutputBuffer(outBuffInfo, TIMEOUT_USEC);
                        // The alpha muxer has only this track, so it starts at once; its writes
                        // still wait for muxerStart, the flag set on the colour and audio side.
                        if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                            mMuxerAlphaTrackIndex = mediaMuxerAlpha.addTrack(mediaCodecAlpha.getOutputFormat());
                            mediaMuxerAlpha.start();
                        }

                        while (outputBufIndex >= 0) {
                            ByteBuffer outBuff = outputBuffers[outputBufIndex];

                            if (outBuffInfo.size > 0) {
                                outBuff.position(outBuffInfo.offset);
                                outBuff.limit(outBuffInfo.offset + outBuffInfo.size);
                                if (muxerStart) {
                                    mediaMuxerAlpha.writeSampleData(mMuxerAlphaTrackIndex, outBuff, outBuffInfo);
                                }
                            }

                            alphaEnded |= (outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                            mediaCodecAlpha.releaseOutputBuffer(outputBufIndex, false);
                            outputBufIndex = mediaCodecAlpha.dequeueOutputBuffer(outBuffInfo, TIMEOUT_USEC);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        alphaEnded |= !isRunning;
                    }
                }

                long timeEnd = System.currentTimeMillis();

                // Runs only after the loop, once both codecs have ended or failed while stopping,
                // so the muxers finalize complete files.
                boolean stopped = _stop();

                // Merge the colour and alpha streams (and audio) into the final webm file, when
                // both files were finished.
                if (stopped) {
                    encodeWebm(pathYUV, getAudioFormatFromMime(), pathAlpha, mOutPath);
                }
                if(Debug) {
                    Log.d(TAG, "encodeWebm cost:" + (System.currentTimeMillis() - timeEnd));
                }

                // Clears the timing so the next session's timestamps start again from zero.
                mLastTimeMillis = 0;
                mLastTimeStamp = 0;
                mPtsStamp = 0;
                mPts = 0;

                if(mStopCallback != null) {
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

    /**
     * Takes 4 bytes per pixel in order alpha, red, green, blue and writes planar I420: luma, then
     * a U plane at frameSize, then a V plane at frameSize*5/4; for 4x2, U fills bytes 8 to 9 and V
     * bytes 10 to 11.
     */
    public void convert_argb_to_i420(byte[] argb, byte[] yuv, byte[] alpha, int width, int height) {
        final int frameSize = width * height;

        int a, R, G, B, Y, U, V;
        int Uindex = frameSize;
        int Vindex = frameSize*5/4;

        int index = 0;
        int yIndex = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                a = (argb[index++] & 0xff);
                R = (argb[index++] & 0xff);
                G = (argb[index++] & 0xff);
                B = (argb[index++] & 0xff);
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                alpha[yIndex] = (byte) a;
                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // One chroma sample per 2x2 block, from the even row and even column; the alpha
                // frame gets neutral chroma in both planes.
                if (j % 2 == 0) {
                    if(i % 2 == 0) {
                        alpha[Uindex] = (byte) -128;
                        yuv[Uindex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                        alpha[Vindex] = (byte) -128;
                        yuv[Vindex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    }
                }
            }
        }
    }

    @Override
    public void pauseRecord() {
        // Only sets the flag: recording drops frames and the encoder loop slows, but nothing is
        // flushed or stopped.
        if (!isPause) {
            isPause = true;
        }
    }

    @Override
    public void recording(Bitmap bitmap, ZegoCharacter character) {
        long ptsDiff = 0;
        long ptsDiffStamp = 0;
        // Shares the lock with resumeRecord, so a reset of the last times cannot land between
        // reading and updating them.
        synchronized (this) {
            // Scaled by 1000 like the wall-clock delta below, so both accumulate on the same
            // scale.
            long timeStamp =  character.getTimeStamp() * 1000L;
            // The first frame after start or resume gets a zero delta; later frames add the gap,
            // so frames 40 ms apart add 40000 to the pts.
            ptsDiffStamp = (mLastTimeStamp == 0) ? 0 : timeStamp - mLastTimeStamp;
            mLastTimeStamp = timeStamp;

            long now = System.currentTimeMillis();
            ptsDiff = (mLastTimeMillis == 0) ? 0 : (now - mLastTimeMillis) * 1000L;
            mLastTimeMillis = now;
        }

        // The deltas above are still updated while paused; resumeRecord clears them so the pause
        // gap is not added.
        if (isPause || !isRunning) {
            Log.w(TAG,"not running , or pause,  not recoding");
            return;
        }
        mPts += ptsDiff;
        mPtsStamp += ptsDiffStamp;

        // Camera detection uses wall-clock spacing; other modes use the character's own
        // timestamps.
        final long pts = (mDetectMode != ZegoExpressionDetectMode.Camera.getModel()) ? mPtsStamp : mPts;
        if (Debug) {
            Log.d(TAG,"recording pts = " + pts);
        }

        // Conversion and encoding run later on the input thread, so the bitmap must stay valid
        // until this runnable has run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                long timeStart = System.currentTimeMillis();
                if (null == bitmap || !bitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
                    Log.e(TAG, "bitmap format be ARGB_8888");
                    return;
                }

                // Checks the original bitmap, not the scaled one, against the frame size.
                if(bitmap.getHeight() < m_height || bitmap.getWidth() < m_width) {
                    Log.e(TAG, "bitmap w , h error");
                    return;
                }

                Bitmap newBitmap = null;
                if(m_scaleWidth > 0) {
                    newBitmap = resizeBitmap(bitmap, m_scaleWidth);
                }

                boolean inputYUVOK = false;
                boolean inputAlphaOK = false;

                // Reads the top-left m_width by m_height region with row stride m_width.
                int pixels[] =  new int[m_width * m_height];
                if(m_scaleWidth > 0) {
                    newBitmap.getPixels(pixels, 0, m_width, 0, 0, m_width, m_height);
                }else {
                    bitmap.getPixels(pixels, 0, m_width, 0, 0, m_width, m_height);
                }

                // 4:2:0 needs width*height*3/2 bytes; 640x480 gives 460800.
                byte yuv_buffer[] = new byte[m_height * m_width * 3 / 2];
                byte alpha_buffer[] = new byte[m_height * m_width * 3 / 2];

                argbToNv21(pixels, yuv_buffer, alpha_buffer, m_width, m_height);

                try {
                    ByteBuffer[] inputBuffers = mediaCodecYUV.getInputBuffers();
                    // If no colour input buffer frees up within the timeout, the whole frame is
                    // dropped and nothing is queued to the alpha codec.
                    int inputBufferIndex = mediaCodecYUV.dequeueInputBuffer(TIMEOUT_USEC);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        inputBuffer.put(yuv_buffer);


                        // Both codecs get the same pts, so colour and alpha frames pair up by time
                        // in the merge.
                        mediaCodecYUV.queueInputBuffer(inputBufferIndex, 0, yuv_buffer.length, pts, 0);
                        inputYUVOK = true;
                    }

                    // The alpha frame must accompany the colour frame, so retry until it is queued.
                    if(inputYUVOK) {
                        while (!inputAlphaOK) {
                            inputBuffers = mediaCodecAlpha.getInputBuffers();
                            inputBufferIndex = mediaCodecAlpha.dequeueInputBuffer(TIMEOUT_USEC);
                            if (inputBufferIndex >= 0) {
                                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                                inputBuffer.clear();
                                inputBuffer.put(alpha_buffer);

                                mediaCodecAlpha.queueInputBuffer(inputBufferIndex, 0, alpha_buffer.length, pts, 0);
                                inputAlphaOK = true;
                            }
                        }
                    }

                    mGenerateIndex++;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Scaling to the bitmap's own size hands back the caller's bitmap, which is left alone.
                if(newBitmap != null && newBitmap != bitmap) {
                    newBitmap.recycle();
                }
                if (Debug) {
                    Log.d(TAG, "input a bitmap cost:" + (System.currentTimeMillis() - timeStart));
                }
            }
        });
    }

    @Override
    public void resumeRecord() {
        // Clearing both last times under the lock gives the first frame after resume a zero delta,
        // so the pts resumes where pause left it.
        if (isPause) {
            synchronized (this) {
                mLastTimeStamp = 0;
                mLastTimeMillis = 0;
                isPause = false;
            }
        }
    }

    @Override
    public boolean startRecord(AvatarRecordConfigInner recordConfig, OnRecordStartCallback startCallback) {
        Log.w(TAG,"startRecord " + recordConfig.toString());

        // A second start while running is refused and leaves the current session untouched.
        if(isRunning) {
            if(startCallback != null) {
                startCallback.callback(ZegoAvatarErrorCode.InRecording.getErrorCode(), "had started , no need started");
            }
            return false;
        }

        // Rejects sizes, rates or bit rates the VP8 encoder capabilities do not support, before
        // any codec or file is created.
        if(AvatarRecordCapability.checkSupportRecordConfigParam(AvatarRecordCapability.getCodecVp8Capabilities(), recordConfig) < 0) {
            if(startCallback != null) {
                startCallback.callback(ZegoAvatarErrorCode.RecordingCapabilitiesFailed.getErrorCode(), "for param, webm encoder not get valid config");
            }
            return false;
        }

        mContext = recordConfig.context;
        mOutPath = recordConfig.getVideoPath();

        m_width = recordConfig.width;
        m_height = recordConfig.height;
        m_framerate = recordConfig.frameRate;
        // Read once per session; it picks the pts source in recording.
        mDetectMode = ZegoAvatarService.getDetectExpressionMode();
        m_scaleWidth = recordConfig.getScaleWidth();

        try {
            MediaFormat videoFormat = MediaFormat.createVideoFormat(VP8_MIME, recordConfig.width, recordConfig.height);
            // Semi-planar input matches the interleaved U,V chroma that argbToNv21 writes.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, recordConfig.bitRate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, recordConfig.frameRate);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, recordConfig.frameInterval);

            // Both files are rewritten each session in the app's external files directory.
            pathYUV = mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + "yuv.webm";
            pathAlpha = mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + "alpha.webm";

            mediaMuxerYUV = new MediaMuxer(pathYUV,  MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM);
            mediaMuxerAlpha = new MediaMuxer(pathAlpha,  MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM);

            mediaCodecYUV = MediaCodec.createEncoderByType(VP8_MIME);
            mediaCodecAlpha = MediaCodec.createEncoderByType(VP8_MIME);

            mediaCodecYUV.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodecYUV.start();

            // The alpha encoder uses the same format, so both streams share size, bit rate, frame
            // rate and keyframe interval.
            mediaCodecAlpha.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodecAlpha.start();

            // A failure in this block, I/O or a format the encoder rejects, is reported as
            // RecordingConfigFailed.
            initAudioCodec(recordConfig.recordAudio,  AvatarRecordCapability.getSupportWebmAudioMimeType());

        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Muxers created before the failure are released; the callback reports the failure and
            // recording never starts.
            if(mediaMuxerYUV != null) {
                mediaMuxerYUV.release();
            }
            if(mediaMuxerAlpha != null) {
                mediaMuxerAlpha.release();
            }
            if(startCallback != null) {
                startCallback.callback(ZegoAvatarErrorCode.RecordingConfigFailed.getErrorCode(), "create/config codec or muxer, failed");
            }
            return false;
        }

        mLastTimeMillis = 0;
        mLastTimeStamp = 0;
        mPtsStamp = 0;
        mPts = 0;

        // The input handler starts before the drain thread, whose start lets frames in, so a frame
        // never finds the handler missing, and output is drained before the first frame is queued.
        startThreadHandle();
        StartEncoderThread();

        if(mAudio) {
            StartAudioEncoderThread(mediaMuxerYUV);
            startAudioThreadHandle();
        }

        return true;
    }

    @Override
    public void stopRecord( OnRecordStopCallback stopCallback) {
        mStopCallback = stopCallback;

        // Clearing pause lets the encoder loop run at full speed while it finishes.
        isPause = false;
        if(mAudio) {
            isAudioRunning = false;
            stopAudioThreadHandle();
        }
        // Quitting the input thread drops frames still waiting, so the end of stream queued by the
        // encoder thread follows the last converted frame.
        stopThreadHandle();

        // Set after the frame thread has quit. This ends the drain loop, which then ends both
        // streams, drains them, stops the codecs, merges the files and invokes mStopCallback from
        // the encoder thread.
        isRunning = false;

    }

    @Override
    public int getRecordMode() {
        return 1;
    }

}
