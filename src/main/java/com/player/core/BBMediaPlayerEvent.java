/*
 * Callback interface that BBMediaPlayer calls from its native callbacks, passing itself first so
 * that one handler shared by several players can tell them apart.
 */
package com.player.core;

public interface BBMediaPlayerEvent {
	void onCurrentPositionUpdate(BBMediaPlayer player, int position, int loadingPosition);

	void onEvent(BBMediaPlayer player, int eventId, int eventArg);

	void onLoadingProgress(BBMediaPlayer player, float loadingProgress);

	void onMediaSourceChanged(BBMediaPlayer player, MediaSourceInfo sourceInfo);

	void onStateChanged(BBMediaPlayer player, int newPlayerState);

	void onTrackChanged(BBMediaPlayer player, MediaTrackInfo trackInfo);
}
