/*
 * Captures 16 kHz mono 16-bit PCM from the microphone on a background thread and hands each block
 * to the AudioDataDelegate through sendAudioData. When hasWav is set, it instead loops samples
 * from the asset test.wav and pushes them to native code with nativePush. When hasPlay is set, it
 * also plays the same samples through an AudioTrack. onStart runs _init and then _start, and _init
 * must come first because _start uses the recorder it builds. _stop clears isRecording, which ends
 * the thread's loop, and then stops the recorder. The static helpers parse a 44-byte WAV header
 * and convert between little-endian bytes and samples.
 */
package com.zego.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.zego.avatar.AudioDataDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//麦克风采集，或循环读取指定 wav 文件
public class AudioCapture extends AudioDataDelegate {
    public static final String TAG = "Kiwi/AudioCapture";
    //设置音频采样率
    private final static int AUDIO_SAMPLE_RATE = 16000;
    private static final int FRAME_RATE = 30;
    //设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
    private final static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    //音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
    private final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    //缓冲区字节大小
    private int bufferSizeInBytes = 0;

    private int bufferSizeOutBytes = 0;
    /**
     * Reassigned by _init on each start: MIC by default, VOICE_COMMUNICATION when playback is on.
     */
    private static int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;

    //AudioRecord
    private AudioRecord mAudioRecord = null;
    /**
     * Created in _init only when hasPlay is true; while it is null, every playback branch skips
     * it.
     */
    private AudioTrack mAudioTrack = null;
    //录制的音频数据缓冲区
    private ByteBuffer buffer = null;
    /**
     * Passed unchanged as the first argument of nativePush, and only the WAV path uses it; the
     * other two constructors leave it at zero.
     */
    private long mNativePtr;

    //录制标识
    private volatile boolean isRecording = false;
    //暂停标识
    private volatile boolean isPause = false;
    //播放标识
    private boolean hasPlay = false;
    // 播放 wav 文件
    private boolean hasWav = false;
    /**
     * Static, so the last Context given to any instance is the one readWavFile uses; while null no
     * WAV is loaded.
     */
    public static Context mContext;

    public AudioCapture(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * Builds a fresh recorder, and a player when hasPlay is set, before starting the capture
     * thread that reads from them.
     */
    @Override
    public void onStart() {
        _init();
        _start();
    }

    /**
     * The thread exits at its next loop check, because isRecording is false and the recorder is no
     * longer in the recording state.
     */
    @Override
    public void onStop() {
        _stop();
    }

    /**
     * While this is true, the capture thread keeps looping without reading, so nothing is pushed
     * or played; the recorder itself keeps running.
     */
    public void pause(boolean pause) {
        this.isPause = pause;
    }

    @Override
    public void onDestroy() {

    }

    /**
     * The context goes into the static field first, because readWavFile reads it from there.
     */
    public AudioCapture(Context context) {
        AudioCapture.mContext = context;
        if (hasWav) {
            readWavFile();
        }
    }

    public AudioCapture() {

    }

    /**
     * Each read returns at most the platform minimum buffer size for this format.
     */
    private void _init() {

        // 获得缓冲区字节大小
        bufferSizeInBytes = AudioRecord.getMinBufferSize(
                AUDIO_SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT);

        // getMinBufferSize reports an unsupported configuration or a failed query with these
        // negative codes, which cannot serve as a buffer size.
        if (AudioRecord.ERROR_BAD_VALUE == bufferSizeInBytes
                || AudioRecord.ERROR == bufferSizeInBytes) {
            throw new RuntimeException("Unable to getMinBufferSize");
        }

        // Direct, because AudioRecord.read(ByteBuffer, int) writes only into direct buffers.
        buffer = ByteBuffer.allocateDirect(bufferSizeInBytes);

        if (hasPlay) {
            // AUDIO_SOURCE is static, so this choice is shared by every instance.
            AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else {
            AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
        }

        //创建AudioRecord对象
        mAudioRecord = new AudioRecord(
                AUDIO_SOURCE,
                AUDIO_SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSizeInBytes);
        //创建AudioTrack对象
        if (hasPlay) {
            int bufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }
        // Reloaded on every start, so wavInfo is ready before the capture thread indexes into it.
        if (hasWav) {
            readWavFile();
        }
    }

    //采集线程
    private Runnable recordTask = new Runnable() {
        // Read position in wavInfo.dataShort, in samples; it survives stop and start because each
        // instance creates this Runnable only once.
        int start = 0;
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            Log.i(TAG,"设置采集音频线程优先级");
            // Set inside the thread, so the loop condition becomes true only once this thread
            // runs.
            isRecording = true;
            Log.i(TAG,"设置当前当前状态为采集状态");
            while (isRecording && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                if (isPause) {
                    continue;
                }
                //循环读取数据
                int bufferReadResult = mAudioRecord.read(buffer, bufferSizeInBytes);

                if (bufferReadResult > 0) {
                    // In this branch, bufferReadResult is used as a sample count into the file
                    // rather than as the bytes just captured.
                    if (hasWav) {
                        // 读到 wav 数据末尾后从头循环
                        if (start + bufferReadResult >= wavInfo.dataSize / 2) {
                            // Wraps before a block would cross the end. For example, with a
                            // dataSize of 32000 bytes (16000 samples) and 1280 per read, start
                            // runs 0, 1280, … 14080; at 15360 the sum 16640 reaches 16000, so
                            // reading restarts at 0 and the last 640 samples are skipped.
                            start = 0;
                        }
                        short[] shorts = new short[bufferReadResult];
                        for (int i = 0; i < shorts.length; i ++) {
                            shorts[i] = wavInfo.dataShort[start + i];
                        }
                        start += bufferReadResult;
                        //pushing data
                        nativePush(mNativePtr, shorts, shorts.length, 0);
                        // play
                        if (hasPlay) {
                            if (mAudioTrack != null) {
                                mAudioTrack.write(shorts, 0, shorts.length);
                            }
                        }
                    } else {
                        // Passes the reused direct buffer with its byte count, one channel and the
                        // delegate's getDurationMs; the next read overwrites the buffer.
                        sendAudioData(buffer, bufferReadResult, 1, getDurationMs());
                        // play
                        if (hasPlay) {
                            if (mAudioTrack != null) {
                                // Two bytes per 16-bit sample, so a 1280-byte read gives 640
                                // shorts.
                                int size = bufferReadResult / 2;
                                short[] shorts = new short[size];
                                // AudioRecord.read leaves the buffer's position at 0, so the view
                                // starts at the first captured sample.
                                buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
                                mAudioTrack.write(shorts, 0, shorts.length);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Stays null until readWavFile succeeds.
     */
    WavInfo wavInfo;
    /**
     * Native sink for the WAV path, which always passes a timestamp of 0.
     */
    public native void nativePush(long nativePtr, short[] buffer, int length, long timeStamp);

    private static final String WAVE_HEADER = "WAVE";
    private static final String FMT_HEADER = "fmt ";
    private static final String DATA_HEADER = "data";
    /**
     * A canonical header: 12 bytes for RIFF, 24 for the fmt chunk, and 8 for the data chunk's id
     * and size.
     */
    private static final int HEADER_SIZE = 44;
    private static final String CHARSET = "ASCII";
    private static final String RIFF_HEADER = "RIFF";

    /**
     * Picks fields at fixed offsets, which assumes a 16-byte fmt body starting at byte 12, then
     * looks for the data chunk. It returns with the stream at the first PCM byte.
     */
    public static WavInfo readHeader(InputStream wavStream) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        wavStream.read(buffer.array(), buffer.arrayOffset(), buffer.capacity());
        buffer.rewind();
        // Skips the RIFF id, RIFF size, WAVE id, fmt id and fmt size, four bytes each, to reach
        // the format code at offset 20.
        buffer.position(buffer.position() + 20);
        int format = buffer.getShort();
        // checkFormat only logs, so an unsupported value is reported and parsing continues.
        checkFormat(format == 1, "Unsupported encoding: " + format); // 1 means Linear PCM
        int channels = buffer.getShort();
        checkFormat(channels == 1 || channels == 2, "Unsupported channels: " + channels);
        int rate = buffer.getInt();
        checkFormat(rate <= 48000 && rate >= 11025, "Unsupported rate: " + rate);
        // Skips the byte rate (4) and block align (2) to reach bits per sample at offset 34.
        buffer.position(buffer.position() + 6);
        int bits = buffer.getShort();
        checkFormat(bits == 16, "Unsupported bits: " + bits);
        int dataSize = 0;
        // The chunk id sits at offset 36. For any other chunk, its size at offset 40 is skipped in
        // the stream, which already stands at byte 44, where that chunk's body begins. The next
        // 8-byte chunk header is then read into the buffer's start.
        while (buffer.getInt() != 0x61746164) { // "data" marker
            Log.d(TAG, "Skipping non-data chunk");
            int size = buffer.getInt();
            wavStream.skip(size);
            buffer.rewind();
            wavStream.read(buffer.array(), buffer.arrayOffset(), 8); // 8: size of("data" + size)
            buffer.rewind();
        }

        dataSize = buffer.getInt();
        checkFormat(dataSize > 0, "wrong datasize: " + dataSize);

        // data and dataShort are left empty here; readWavFile fills them.
        WavInfo wav = new WavInfo();
        wav.format = format;
        wav.bits = bits;
        wav.channels = channels;
        wav.dataSize = dataSize;
        wav.rate = rate;
        return wav;

    }


    /**
     * Pairs bytes little-endian into samples; an odd last byte is dropped, so 5 bytes give 2
     * shorts.
     */
    public static short[] bytesToShort(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    public static void checkFormat(boolean predication, String msg) {
        if (!predication) {
            Log.i(TAG, msg);
        }
    }

    public static class WavInfo {
        // format of the audio data, 1 means pcm
        int format;

        // bits one sample takes
        int bits;

        // rate in Hz
        int rate;

        // 1(mono) or 2(stereo)
        int channels;

        // data chunk size in bytes
        int dataSize;

        // data buffer
        byte[] data;
        short[] dataShort;
    }

    /**
     * Relies on readHeader having left the stream at the first PCM byte.
     */
    public static byte[] readWavPcm(WavInfo info, InputStream stream) throws IOException {
        byte[] pcm = new byte[info.dataSize];
        stream.read(pcm, 0, info.dataSize);
        return pcm;
    }

    /**
     * The inverse of bytesToShort: each sample becomes two little-endian bytes, so 3 samples give
     * 6 bytes.
     */
    public static byte[] shortToBytes(short[] shortArray) {
        if (shortArray == null) {
            return null;
        }
        byte[] bytes = new byte[shortArray.length * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shortArray);
        return bytes;
    }

    /**
     * Header first, then the PCM bytes, then their samples. Without a context nothing loads, and
     * an IOException is only printed.
     */
    private void readWavFile() {
        try {
            if (mContext != null) {
                InputStream inputStream = mContext.getAssets().open("test.wav");
                wavInfo = readHeader(inputStream);
                wavInfo.data = readWavPcm(wavInfo, inputStream);
                wavInfo.dataShort = new short[wavInfo.dataSize / 2];
                wavInfo.dataShort = bytesToShort(wavInfo.data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws, after releasing it, if the AudioRecord from _init failed to initialize; each call
     * starts a new capture thread.
     */
    public void _start() {
        //判断是否已经初始化 STATE_INITIALIZED
        if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            mAudioRecord.release();
            throw new RuntimeException("AudioRecord STATE_UNINITIALIZED");
        }

        mAudioRecord.startRecording();
        if (hasPlay) {
            if (mAudioTrack != null) mAudioTrack.play();
        }

        // startRecording must come first, because the thread's loop checks the recording state
        // before its first read.
        new Thread(this.recordTask).start();
    }

    //停止录音和播放
    public void _stop() {
        Log.i(TAG, "停止录音，回收AudioRecord对象，释放内存");
        // Cleared before the recorder is stopped, so the thread leaves its loop instead of reading
        // again.
        isRecording = false;
        if (mAudioRecord != null) {
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
                Log.i(TAG, "audioRecord.stop()");
            }
            // An uninitialized recorder was already released in _start.
            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {//初始化成功
                mAudioRecord.release();//释放资源
                Log.i(TAG, "audioRecord.release()");
            }
        }
        //stop play
        if (hasPlay) {
            if (mAudioTrack != null) mAudioTrack.stop();
        }
    }
}
