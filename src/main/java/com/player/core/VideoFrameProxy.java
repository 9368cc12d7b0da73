package com.player.core;

import org.talroro.webrtc.CalledByNative;
import org.talroro.webrtc.VideoFrame;

/**
 * The object native code holds for a registered IVideoFrameObserver.
 */
class VideoFrameProxy {
	private final IVideoFrameObserver observer;

	VideoFrameProxy(IVideoFrameObserver observer) {
		this.observer = observer;
	}

	@CalledByNative
	void onFrame(VideoFrame frame) {
		observer.onFrame(frame);
	}
}
