package org.talroro.core.audio;

import android.content.Context;
import android.media.AudioManager;

import com.player.core.Constants;

/**
 * The engine's audio routing: started when a player plays, it works out where sound goes
 * (Constants.AUDIO_ROUTE_*) and reports each change of route to its listener.
 */
public class RtcAudioManager {
	public interface AudioRouteListener {
		void onAudioRouteChanged(int route);
	}

	private final AudioManager audioManager;
	private AudioRouteListener listener;
	private boolean started;
	private int route = Constants.AUDIO_ROUTE_DEFAULT;

	public RtcAudioManager(Context context, AudioRouteListener listener) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/**
	 * A listener given here replaces the current one; null keeps it. Starting again changes
	 * nothing.
	 */
	public synchronized void start(AudioRouteListener newListener) {
		if (newListener != null) {
			listener = newListener;
		}
		if (!started) {
			started = true;
			updateRoute();
		}
	}

	public synchronized void stop() {
		started = false;
	}

	public synchronized void setSpeakerphoneOn(boolean on) {
		audioManager.setSpeakerphoneOn(on);
		updateRoute();
	}

	private void updateRoute() {
		int newRoute;
		if (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) {
			newRoute = Constants.AUDIO_ROUTE_BLUETOOTH;
		} else if (audioManager.isWiredHeadsetOn()) {
			newRoute = Constants.AUDIO_ROUTE_HEADSET;
		} else if (audioManager.isSpeakerphoneOn()) {
			newRoute = Constants.AUDIO_ROUTE_SPEAKERPHONE;
		} else {
			newRoute = Constants.AUDIO_ROUTE_EARPIECE;
		}
		if (newRoute != route) {
			route = newRoute;
			if (listener != null) {
				listener.onAudioRouteChanged(newRoute);
			}
		}
	}
}
