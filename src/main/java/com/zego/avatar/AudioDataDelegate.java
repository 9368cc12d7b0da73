/*
 * Fans audio frames and audio levels out to IDataCallback listeners, which are stored one per
 * integer type, but only while the delegate is running. Running is driven by a bitmask of start
 * requests: start and stop call the subclass's onStart and onStop only when the mask turns
 * non-zero or falls back to zero. destroy stops the delegate, clears the mask and all listeners,
 * and then calls onDestroy.
 */
package com.zego.avatar;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AudioDataDelegate {

    /**
     * Bit flags that are OR-ed into _flag. For example, start(FLAG_AUDIO_AI) then
     * start(FLAG_AUDIO_RECORD) gives 3 with a single onStart; stop(FLAG_AUDIO_AI) leaves 2, so the
     * delegate keeps running; stop(FLAG_AUDIO_RECORD) reaches 0 and calls onStop.
     */
    public final static int FLAG_AUDIO_AI = 1;
    public final static int FLAG_AUDIO_RECORD = 1 << 1;

    private int _flag = 0;
    private HashMap<Integer, IDataCallback> callbacks = new HashMap<>();
    private boolean isStart = false;
    private long startTime = 0;

    /**
     * Guards the callbacks map so that adding, removing and fanning out frames from different
     * threads do not interleave.
     */
    private Object mLock = new Object();

    /**
     * The map holds one listener per type, so adding under a type that is already present replaces
     * the earlier listener.
     */
    public final void addDataCallback(int type, IDataCallback callback) {
        synchronized (mLock) {
            callbacks.put(type, callback);
        }
    }

    public final void removeDataCallback(int type) {
        synchronized (mLock) {
            if (callbacks.get(type) != null) {
                callbacks.remove(type);
            }
        }
    }

    public final void sendAudioData(ByteBuffer data, int length, int sampleRate, long timestamp) {
        synchronized (mLock) {
            // Frames sent before start, or after the mask has returned to zero, are dropped.
            // Listeners are called in map order while mLock is held.
            if (!isStart || callbacks == null) {
                return;
            }
            Iterator<Map.Entry<Integer, IDataCallback>> iterator = callbacks.entrySet().iterator();

            while (iterator.hasNext()) {
                IDataCallback callback = iterator.next().getValue();
                callback.sendAudioData(data, length, sampleRate, timestamp);
            }
        }
    }

    public final void sendAudioLevel(float audioLevel, int index) {
        synchronized (mLock) {
            if (!isStart || callbacks == null) {
                return;
            }
            Iterator<Map.Entry<Integer, IDataCallback>> iterator = callbacks.entrySet().iterator();

            while (iterator.hasNext()) {
                IDataCallback callback = iterator.next().getValue();
                callback.sendAudioLevel(audioLevel, index);
            }
        }
    }

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();

    /**
     * Milliseconds since the start call that last switched the delegate to running; the value
     * keeps growing after stop.
     */
    public int getDurationMs() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public final void start(int flag) {
        _flag |= flag;
        if (_flag > 0) {
            if (!isStart) {
                startTime = System.currentTimeMillis();
                isStart = true;
                onStart();
            }
        }
    }

    public final void stop(int flag) {
        _flag &= ~flag;
        if (_flag == 0) {
            if (isStart) {
                isStart = false;
                onStop();
            }

        }

    }

    /**
     * onStop runs before the listeners are cleared, and onDestroy runs last, after the map is
     * empty.
     */
    public final void destroy() {
        if (isStart) {
            isStart = false;
            onStop();
        }
        _flag = 0;
        synchronized (mLock) {
            callbacks.clear();
        }
        onDestroy();
    }
}
