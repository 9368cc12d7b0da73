package com.player.core;

import org.talroro.webrtc.CalledByNative;

/**
 * The object native code holds for a registered IAudioFrameObserver.
 */
class AudioFrameProxy {
	private final IAudioFrameObserver observer;

	AudioFrameProxy(IAudioFrameObserver observer) {
		this.observer = observer;
	}

	@CalledByNative
	void onAudioFrame(byte[] data, int sampleRate, int channels) {
		observer.onAudioFrame(data, sampleRate, channels);
	}
}
