package com.player.core;

import java.util.ArrayList;

import org.talroro.webrtc.CalledByNative;

/**
 * The opened media source: its title, url, duration in ms and tracks.
 */
public class MediaSourceInfo {
	public String title;
	public String url;
	public int duration;
	public ArrayList<MediaTrackInfo> tracks;

	@CalledByNative
	public MediaSourceInfo(String title, String url, int duration, ArrayList<MediaTrackInfo> tracks) {
		this.title = title;
		this.url = url;
		this.duration = duration;
		this.tracks = tracks;
	}
}
