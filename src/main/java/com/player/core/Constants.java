/*
 * Integer codes used with the player, in groups: states, render modes, log levels, audio routes,
 * errors, events, track kinds and network types, mostly as runs of consecutive values.
 */
package com.player.core;

public class Constants {
	/**
	 * Player states run 0 to 6, and BBMediaPlayer.getState returns -1, outside this range, when it
	 * has no native handle.
	 */
	public final static int PLAYER_STATE_NONE = 0;
	public final static int PLAYER_STATE_STOPPED = 1;
	public final static int PLAYER_STATE_OPENING = 2;
	public final static int PLAYER_STATE_LOADING = 3;
	public final static int PLAYER_STATE_PLAYING = 4;
	public final static int PLAYER_STATE_PAUSE = 5;
	public final static int PLAYER_STATE_FINISH = 6;

	public final static int VIDEO_RENDER_HIDDEN = 0;
	public final static int VIDEO_RENDER_FIT = 1;
	public final static int VIDEO_RENDER_FULL = 2;

	/**
	 * Log levels rise from 0 for none to 4 for verbose, so one level can be compared with another
	 * as a number.
	 */
	public final static int LOG_NONE = 0;
	public final static int LOG_ERROR = 1; 
	public final static int LOG_WARNING = 2;
	public final static int LOG_INFO = 3;
	public final static int LOG_VERBOSE = 4;

	public final static int AUDIO_ROUTE_HEADSET = 0;
	public final static int AUDIO_ROUTE_EARPIECE = 1;
	public final static int AUDIO_ROUTE_HEADSET_NO_MIC = 2;
	public final static int AUDIO_ROUTE_SPEAKERPHONE = 3;
	public final static int AUDIO_ROUTE_LOUDSPEAKER = 4;
	public final static int AUDIO_ROUTE_BLUETOOTH = 5;
	/**
	 * The default route is -1, below the 0 to 5 range of the concrete routes, so it cannot clash
	 * with one of them.
	 */
	public final static int AUDIO_ROUTE_DEFAULT = -1;

	/**
	 * Errors are all negative, from -1 to -17; ERROR_UNKNOWN has the same value as the -1 that
	 * BBMediaPlayer methods return when there is no native handle.
	 */
	public final static int ERROR_UNKNOWN = -1;
	public final static int ERROR_AUTH_FAILED = -2;
	public final static int ERROR_INVALID_PARAMETER = -3;
	public final static int ERROR_CONNECT_FAILED = -4;
	public final static int ERROR_LOADING_FAILED = -5;
	public final static int ERROR_AUDIO_DEVICE_FAILED = -6;
	public final static int ERROR_VIDEO_DECODER_FAILED = -7;
	public final static int ERROR_AUDIO_DECODER_FAILED = -8;
	public final static int ERROR_FORMAT_UNSUPPORTED = -9;
	public final static int ERROR_NETWORK_TIMEOUT = -10;
	public final static int ERROR_NETWORK_DISCONNECT = -11;
	public final static int ERROR_FILE_NOT_FOUND = -12;
	public final static int ERROR_NOT_SUPPORTED = -13;
	public final static int ERROR_LOCAL_FWRITE_FAILED = -14;
	public final static int ERROR_PRELOAD_FULL = -15;
	public final static int ERROR_INVALID_AUDIO_DATA = -16;
	public final static int ERROR_INVALID_VIDEO_DATA = -17;

	/**
	 * Event ids start at 0, so an id of 0 is a real event, EVENT_LOADING_FINISH, and not an absent
	 * one.
	 */
	public final static int EVENT_LOADING_FINISH = 0;
	public final static int EVENT_VIDEO_FIRST_FRAME = 1;
	public final static int EVENT_RECONNECT_START = 2;
	public final static int EVENT_RECONNECT_SUCCESS = 3;
	public final static int EVENT_TRACK_CHANGED = 4;
	public final static int EVENT_MEDIA_SOURCE_CHANGED = 5;
	public final static int EVENT_BITRATE_CHANGED = 6;
	public final static int EVENT_SEEKTO = 7;

	public final static int MEDIA_TRACK_AUDIO = 0;
	public final static int MEDIA_TRACK_VIDEO = 1;
	public final static int MEDIA_TRACK_SUBTITLE = 2;

	public final static int NETWORK_TYPE_DISCONNECT = 0;
	public final static int NETWORK_TYPE_LAN = 1;
	public final static int NETWORK_TYPE_WIFI = 2;
	public final static int NETWORK_TYPE_MOBILE_2G = 3;
	public final static int NETWORK_TYPE_MOBILE_3G = 4;
	public final static int NETWORK_TYPE_MOBILE_4G = 5;
	public final static int NETWORK_TYPE_MOBILE_5G = 6;
	/**
	 * The unknown network type is -1, outside the 0 to 6 range of the known types.
	 */
	public final static int NETWORK_TYPE_UNKNOWN = -1;
}
