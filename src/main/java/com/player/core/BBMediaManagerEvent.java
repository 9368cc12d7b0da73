package com.player.core;

import java.util.ArrayList;

/**
 * Engine-wide callbacks of BBMediaManager: preload items are named by their load id.
 */
public interface BBMediaManagerEvent {
	void onAudioRouteChanged(int route);

	void onEvent(int eventId, int error, int loadId);

	void onLoadingProgress(ArrayList<MediaLoadInfo> list);

	void onNetworkTypeChanged(int type);

	void onStateChanged(int state, int loadId);
}
