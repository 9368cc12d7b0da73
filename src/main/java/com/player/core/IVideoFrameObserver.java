package com.player.core;

import org.talroro.webrtc.VideoFrame;

/**
 * Receives every video frame a player renders, on the engine's thread.
 */
public interface IVideoFrameObserver {
	void onFrame(VideoFrame frame);
}
