package com.player.core;

/**
 * Receives a player's audio as 16-bit interleaved PCM, on the engine's thread.
 */
public interface IAudioFrameObserver {
	void onAudioFrame(byte[] data, int sampleRate, int channels);
}
