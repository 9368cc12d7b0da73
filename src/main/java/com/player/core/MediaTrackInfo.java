/*
 * Holds the description of one track of a media source as plain public fields. Native code builds
 * each instance through the constructor, which copies its nine arguments into the fields of the
 * same names.
 */
package com.player.core;

import org.talroro.webrtc.CalledByNative;

/**
 * One track of a media source; type is one of Constants.MEDIA_TRACK_*.
 */
public class MediaTrackInfo {
	public int type;
	public int index;
	public int width;
	public int height;
	public int fps;
	public int sampleRate;
	public int channels;
	public int sampleFormat;
	public int bitrate;

	@CalledByNative
	public MediaTrackInfo(int type, int index, int width, int height, int fps, int sampleRate,
	                      int channels, int sampleFormat, int bitrate) {
		this.type = type;
		this.index = index;
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.sampleFormat = sampleFormat;
		this.bitrate = bitrate;
	}
}
