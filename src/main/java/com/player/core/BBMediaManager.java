package com.player.core;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.talroro.core.audio.RtcAudioManager;
import org.talroro.webrtc.CalledByNative;
import org.talroro.webrtc.Logging;

/**
 * Java face of the native engine: one manager per process, made by create and released by
 * destroy. It hands out players, keeps the log, the local cache and the preload list, and routes
 * the engine's callbacks to its event handler. While mNativeHandle is 0 each call returns a
 * failure value (-1, null or "") without reaching native code.
 */
public class BBMediaManager {
	private static final String TAG = "BBMediaManager";
	private static BBMediaManager sInstance;

	static {
		System.loadLibrary("bbmedia");
	}

	private long mNativeHandle;
	private BBMediaManagerEvent mEventHandler;
	private final Context mContext;
	private final RtcAudioManager mAudioManager;

	private BBMediaManager(Context context, int uid) {
		mContext = context;
		mAudioManager = new RtcAudioManager(context, this::onAudioRouteChanged);
		// The engine clears and trims its cache folder, so it gets a folder of its own.
		mNativeHandle = nativeCreate(uid, new File(context.getCacheDir(), "bbmedia").getAbsolutePath());
	}

	/**
	 * Creates the engine once; later calls return the same manager, whatever uid they pass.
	 */
	public static synchronized BBMediaManager create(Context context, int uid) {
		if (sInstance == null) {
			sInstance = new BBMediaManager(context, uid);
			Logging.i(TAG, "create uid:" + uid);
		}
		return sInstance;
	}

	/**
	 * Releases the engine and every player it still holds.
	 */
	public static synchronized void destroy() {
		if (sInstance == null) {
			return;
		}
		sInstance.mAudioManager.stop();
		sInstance.nativeDestroy(sInstance.mNativeHandle);
		sInstance.mNativeHandle = 0;
		sInstance = null;
	}

	public void setEventHandler(BBMediaManagerEvent eventHandler) {
		mEventHandler = eventHandler;
	}

	/**
	 * Returns null when the engine is gone or refuses the url.
	 */
	public BBMediaPlayer createMediaPlayer(String url) {
		if (mNativeHandle == 0) {
			return null;
		}
		BBMediaPlayer player = new BBMediaPlayer(mContext, mAudioManager);
		return attach(player, nativeCreateMediaPlayer(mNativeHandle, url, player));
	}

	/**
	 * A player for the source of a preload item; null for an unknown load id.
	 */
	public BBMediaPlayer createMediaPlayer2(int loadId) {
		if (mNativeHandle == 0) {
			return null;
		}
		BBMediaPlayer player = new BBMediaPlayer(mContext, mAudioManager);
		return attach(player, nativeCreateMediaPlayer2(mNativeHandle, loadId, player));
	}

	private static BBMediaPlayer attach(BBMediaPlayer player, long handle) {
		if (handle == 0) {
			return null;
		}
		player.setNativeHandle(handle);
		return player;
	}

	public int setLogFile(String filePath) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetLogFile(mNativeHandle, filePath);
	}

	public int setLogLevel(int level) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetLogLevel(mNativeHandle, level);
	}

	public String getSdkVersion() {
		if (mNativeHandle == 0) {
			return "";
		}
		return nativeGetSdkVersion(mNativeHandle);
	}

	public int setLocalCacheFolderPath(String folderPath) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetLocalCacheFolderPath(mNativeHandle, folderPath);
	}

	/**
	 * Bytes held in the cache folder.
	 */
	public long getLocalCacheSize() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetLocalCacheSize(mNativeHandle);
	}

	/**
	 * sizeMb: the most the cache folder may hold, in MB; the oldest files go first.
	 */
	public int setLocalCacheMaxSize(int sizeMb) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetLocalCacheMaxSize(mNativeHandle, sizeMb);
	}

	/**
	 * days: cached files older than this are deleted.
	 */
	public int setLocalCacheMaxDate(int days) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetLocalCacheMaxDate(mNativeHandle, days);
	}

	public int clearLocalCache() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeClearLocalCache(mNativeHandle);
	}

	public int setMaxPreloadItems(int items) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetMaxPreloadItems(mNativeHandle, items);
	}

	public int setPreloadTimeSec(int seconds) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetPreloadTimeSec(mNativeHandle, seconds);
	}

	/**
	 * Starts loading url into the cache from startPos (ms); returns its load id (from 1), or an
	 * error code such as Constants.ERROR_PRELOAD_FULL.
	 */
	public int addPreloadFiles(String url, int startPos) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeAddPreloadFiles(mNativeHandle, url, startPos);
	}

	public int removePreload(int loadId) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeRemovePreload(mNativeHandle, loadId);
	}

	public int clearAllPreload() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeClearAllPreload(mNativeHandle);
	}

	public int pauseAllPreload() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativePauseAllPreload(mNativeHandle);
	}

	public int startAllPreload() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeStartAllPreload(mNativeHandle);
	}

	/**
	 * Routes audio to the speakerphone or away from it; the new route reaches onAudioRouteChanged.
	 */
	public int setEnableSpeakerphone(boolean enable) {
		if (mNativeHandle == 0) {
			return -1;
		}
		mAudioManager.setSpeakerphoneOn(enable);
		return 0;
	}

	/**
	 * parameters: a JSON object of keys and values for the engine.
	 */
	public int setParameters(String parameters) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetParameters(mNativeHandle, parameters);
	}

	@CalledByNative
	private void onEvent(int eventId, int error, int loadId) {
		BBMediaManagerEvent eventHandler = mEventHandler;
		if (eventHandler != null) {
			eventHandler.onEvent(eventId, error, loadId);
		}
	}

	@CalledByNative
	private void onStateChanged(int state, int loadId) {
		BBMediaManagerEvent eventHandler = mEventHandler;
		if (eventHandler != null) {
			eventHandler.onStateChanged(state, loadId);
		}
	}

	@CalledByNative
	private void onLoadingProgress(ArrayList<MediaLoadInfo> list) {
		BBMediaManagerEvent eventHandler = mEventHandler;
		if (eventHandler != null) {
			eventHandler.onLoadingProgress(list);
		}
	}

	@CalledByNative
	private void onNetworkTypeChanged(int type) {
		BBMediaManagerEvent eventHandler = mEventHandler;
		if (eventHandler != null) {
			eventHandler.onNetworkTypeChanged(type);
		}
	}

	private void onAudioRouteChanged(int route) {
		BBMediaManagerEvent eventHandler = mEventHandler;
		if (eventHandler != null) {
			eventHandler.onAudioRouteChanged(route);
		}
	}

	private native long nativeCreate(int uid, String cacheFolder);
	private native void nativeDestroy(long nativeHandle);
	private native long nativeCreateMediaPlayer(long nativeHandle, String url, BBMediaPlayer player);
	private native long nativeCreateMediaPlayer2(long nativeHandle, int loadId, BBMediaPlayer player);
	private native int nativeSetLogFile(long nativeHandle, String filePath);
	private native int nativeSetLogLevel(long nativeHandle, int level);
	private native String nativeGetSdkVersion(long nativeHandle);
	private native int nativeSetLocalCacheFolderPath(long nativeHandle, String folderPath);
	private native long nativeGetLocalCacheSize(long nativeHandle);
	private native int nativeSetLocalCacheMaxSize(long nativeHandle, int sizeMb);
	private native int nativeSetLocalCacheMaxDate(long nativeHandle, int days);
	private native int nativeClearLocalCache(long nativeHandle);
	private native int nativeSetMaxPreloadItems(long nativeHandle, int items);
	private native int nativeSetPreloadTimeSec(long nativeHandle, int seconds);
	private native int nativeAddPreloadFiles(long nativeHandle, String url, int startPos);
	private native int nativeRemovePreload(long nativeHandle, int loadId);
	private native int nativeClearAllPreload(long nativeHandle);
	private native int nativePauseAllPreload(long nativeHandle);
	private native int nativeStartAllPreload(long nativeHandle);
	private native int nativeSetParameters(long nativeHandle, String parameters);
}
