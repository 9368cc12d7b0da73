/*
 * Encodes queued 16 kHz mono PCM with a MediaCodec encoder and writes the output as the audio
 * track of a MediaMuxer that also holds video. recording copies each incoming buffer into a
 * concurrent queue with a timestamp. The encoder thread posts inputAudioData to the handler
 * thread, which feeds at most one queued buffer per pass, and then drains the encoder's output
 * into the muxer. The needed order is initAudioCodec, startAudioThreadHandle and then
 * StartAudioEncoderThread, because without the handler nothing is fed. The muxer starts once
 * audioTrackOK and videoTrackOK are both true.
 */
package com.zego.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zego.avatar.ZegoCharacter;
import com.zego.avatar.bean.ZegoExpressionDetectMode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AvatarAudioRecorder implements IRecorder {
    private static final String TAG = "AvatarAudioRecorder";
    protected MediaCodec mAudioCodec;

    /**
     * 96 kbps output at 16 kHz, the same rate AudioCapture records at.
     */
    protected static final int AUDIO_BIT_RATE = 96000;
    protected static final int AUDIO_SAMPLE_RATE = 16000;

    /**
     * A 12 ms wait, in microseconds, for each dequeueInputBuffer and dequeueOutputBuffer call.
     */
    protected int TIMEOUT_USEC = 12000;
    protected Handler handlerAudio;
    protected HandlerThread handlerThreadAudio;
    protected MediaFormat audioFormat;
    protected Thread mAudioEncoderThread;

    protected boolean Debug = false;
    public volatile boolean isRunning = false;
    public volatile boolean isPause = false;

    /**
     * Two timestamp sources: recording uses mPts in camera detect mode and mPtsStamp otherwise.
     */
    protected long mPtsStamp = 0;
    protected long mPts = 0;
    protected int mDetectMode;
    protected boolean mAudio = false;
    public volatile boolean isAudioRunning = false;

    /**
     * Assigned by muxer.addTrack when the encoder reports its output format.
     */
    protected int mMuxerAudioTrackIndex = 0;

    /**
     * Muxer start handshake: the audio side sets audioTrackOK and starts the muxer if videoTrackOK
     * is already true.
     */
    protected boolean audioTrackOK = false;
    protected boolean videoTrackOK = false;
    protected boolean muxerStart = false;

    protected String audioMimeType = null;
    /**
     * Latest presentation time written. A sample is written only if its time is strictly greater,
     * which keeps muxer timestamps increasing.
     */
    protected long audioMuxerTime = 0;

    /**
     * Concurrent because recording offers from the caller's thread while feed tasks poll on the
     * handler thread.
     */
    protected ConcurrentLinkedQueue<AudioBuffer> mAudioBufferList = new ConcurrentLinkedQueue<>();

    /**
     * Each call posts one task that moves at most one queued buffer into the encoder. If no input
     * slot frees within TIMEOUT_USEC the buffer stays queued for the next task.
     */
    private void inputAudioData() {
        if (handlerAudio == null) {
            return;
        }
        // Runs on the record-audio handler thread rather than the encoder thread.
        handlerAudio.post(new Runnable() {

            @Override
            public void run() {
                long nowTime = System.currentTimeMillis();
                if (mAudioBufferList.size() > 0) {
                    AudioBuffer buffer = mAudioBufferList.peek();
                    if (buffer != null) {
                        try {
                            ByteBuffer[] inputBuffers = mAudioCodec.getInputBuffers();
                            int inputBufferIndex = mAudioCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            if (Debug) {
                                Log.d(TAG, "audiocodec queueInputBuffer: inputBufferIndex = " + inputBufferIndex);
                            }
                            if (inputBufferIndex >= 0) {
                                mAudioBufferList.poll();
                                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                                inputBuffer.clear();
                                inputBuffer.put(buffer.data);
                                if (Debug) {
                                    Log.d(TAG, "audiocodec queueInputBuffer: size = " + buffer.size);
                                }
                                mAudioCodec.queueInputBuffer(inputBufferIndex, 0, buffer.size, buffer.pts, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (Debug) {
                            Log.d(TAG, "input a audio cost:" + (System.currentTimeMillis() - nowTime));
                        }
                    }
                }

            }
        });

    }

    /**
     * Does nothing unless initAudioCodec enabled audio.
     */
    public void StartAudioEncoderThread(final MediaMuxer muxer) {
        if (mAudio) {
            mAudioEncoderThread = new Thread(new Runnable() {
                MediaCodec.BufferInfo bufferInfo = null;

                @Override
                public void run() {
                    isAudioRunning = true;
                    // Clearing isAudioRunning ends the loop, after which this thread stops and
                    // releases the codec, so initAudioCodec must run again before another start.
                    while (isAudioRunning) {
                        // While paused, each pass waits 30 ms but still feeds and drains;
                        // recording rejects new data then, so only the existing backlog moves.
                        if (isPause) {
                            try {
                                Thread.sleep(30);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Posts one feed task per pass.
                        inputAudioData();
                        try {
                            ByteBuffer[] encoderOutputBuffers = mAudioCodec.getOutputBuffers();
                            bufferInfo = new MediaCodec.BufferInfo();

                            int outputBufferIndex = mAudioCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                            if (Debug) {
                                Log.d(TAG, "audiocodec dequeueOutputBuffer: outputBufferIndex = " + outputBufferIndex);
                            }
                            // Reported once, before the first encoded data; the muxer needs the
                            // track added before it can start.
                            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                mMuxerAudioTrackIndex = muxer.addTrack(mAudioCodec.getOutputFormat());
                                Log.d(TAG, "audiomuxer, add audio, mMuxerAudioTrackIndex : " + mMuxerAudioTrackIndex);
                                audioTrackOK = true;
                                if (videoTrackOK) {
                                    muxer.start();
                                    muxerStart = true;
                                }
                            }

                            // Drains every ready output buffer until dequeue returns a negative
                            // code.
                            while (outputBufferIndex >= 0) {
                                ByteBuffer outputBuffer = encoderOutputBuffers[outputBufferIndex];
                                // Codec config buffers are not written; the muxer gets that setup
                                // through the track format.
                                if(bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                    outputBuffer.position(bufferInfo.offset);
                                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                    // Before the muxer starts, encoded output is released without
                                    // being written.
                                    if(muxerStart) {
                                        // For example, after a sample at 64000 µs, another at
                                        // 64000 µs is logged and dropped.
                                        if (bufferInfo.presentationTimeUs > audioMuxerTime) {
                                            audioMuxerTime = bufferInfo.presentationTimeUs;
                                            if (Debug) {
                                                Log.d(TAG, "audiomuxer, " + " mMuxerAudioTrackIndex " + mMuxerAudioTrackIndex
                                                        + ", presentationTimeUs = " + bufferInfo.presentationTimeUs);
                                            }
                                            muxer.writeSampleData(mMuxerAudioTrackIndex, outputBuffer, bufferInfo);
                                        } else {
                                            Log.w(TAG, "audioMuxerTime " + audioMuxerTime + " > bufferInfo.presentationTimeUs " + bufferInfo.presentationTimeUs);
                                        }
                                    }
                                }
                                if (Debug) {
                                    Log.d(TAG, "audiocodec dequeueOutputBuffer: outputBufferIndex get = " + outputBufferIndex);
                                }
                                // Released whether or not the sample was written, so the encoder
                                // gets the slot back.
                                mAudioCodec.releaseOutputBuffer(outputBufferIndex, false);
                                outputBufferIndex = mAudioCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    //release encoder
                    mAudioCodec.stop();
                    mAudioCodec.release();
                }
            });
            // Reset before start; because the check is strictly greater, a first sample at pts 0
            // is not written.
            audioMuxerTime = 0;
            mAudioEncoderThread.start();
        }
    }

    /**
     * Audio is enabled only when requested and a mime type is given. The encoder is started here,
     * so it is ready before StartAudioEncoderThread.
     */
    public void initAudioCodec(boolean useAudio, String mimeType) throws IOException {
        mAudio = useAudio && (mimeType != null);
        if(mAudio) {
            audioMimeType = mimeType;
            audioFormat = MediaFormat.createAudioFormat(audioMimeType, AUDIO_SAMPLE_RATE, 1);//参数对应-> mime type、采样率、声道数
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);         //比特率
            mAudioCodec = MediaCodec.createEncoderByType(audioMimeType);
            mAudioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioCodec.start();
            audioMuxerTime = 0;
        }
    }

    /**
     * Copies rawSize bytes from the start of rawBuf, so the caller may reuse its buffer once this
     * returns.
     */
    @Override
    public void recording(ByteBuffer rawBuf, int rawSize, int sampleRate, ZegoCharacter character) {
        if (!mAudio) {
            Log.w(TAG, "is no need audio record ");
            return;
        }
        if (isPause || !isRunning) {
            Log.w(TAG, "not running , or pause,  not recoding");
            return;
        }

        long pts;
        if (mDetectMode != ZegoExpressionDetectMode.Camera.getModel()) {
            pts = mPtsStamp;
        } else {
            pts = mPts;
        }
        mAudioBufferList.offer(new AudioBuffer(rawBuf, rawSize, pts));
    }

    /**
     * If dataBuffer holds fewer than len bytes, get throws, the exception is printed, and data
     * stays all zero with size still len.
     */
    public static class AudioBuffer {
        byte[] data;
        ByteBuffer buffer;
        int size;
        long pts;
        public AudioBuffer(ByteBuffer dataBuffer, int len, long framePtsStamp) {
            data = new byte[len];
            if (dataBuffer != null) {
                try {
                    dataBuffer.rewind();
                    dataBuffer.get(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            buffer = dataBuffer;
            size = len;
            pts = framePtsStamp;
        }
    }


    /**
     * Stops any earlier handler thread first, which also clears the queue, so one feed thread
     * exists at a time.
     */
    public void startAudioThreadHandle() {
        stopAudioThreadHandle();
        handlerThreadAudio = new HandlerThread("record-audio");
        handlerThreadAudio.start();
        handlerAudio = new Handler(handlerThreadAudio.getLooper());
    }

    /**
     * Queues an end of stream on a video encoder once an input slot frees up; answers whether it
     * was queued, so the drain loop asks again on its next pass otherwise.
     */
    protected boolean queueEndOfStream(MediaCodec codec) {
        int inputBufferIndex = codec.dequeueInputBuffer(TIMEOUT_USEC);
        if (inputBufferIndex >= 0) {
            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        return inputBufferIndex >= 0;
    }

    public void stopAudioThreadHandle() {
        if (handlerThreadAudio != null) {
            Log.d(TAG, "quit handlerThreadAudio");
            // quit drops feed tasks that have not run yet; the queued buffers are cleared below.
            handlerThreadAudio.getLooper().quit();
            try {
                // Waits up to 5 seconds for the thread to end.
                handlerThreadAudio.join(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handlerThreadAudio = null;
        }

        audioMuxerTime = 0;
        mAudioBufferList.clear();
    }

}
