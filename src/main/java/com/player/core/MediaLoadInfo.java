package com.player.core;

import org.talroro.webrtc.CalledByNative;

/**
 * Loading progress of one preload item, from 0 to 1.
 */
public class MediaLoadInfo {
	public int loadId;
	public float progress;

	@CalledByNative
	public MediaLoadInfo(int loadId, float progress) {
		this.loadId = loadId;
		this.progress = progress;
	}
}
