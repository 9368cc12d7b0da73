/*
 * Wraps a native media player that is reached through a long handle: each public call goes to a
 * matching native method, and native callbacks go back out to one listener. The handle is set from
 * outside through setNativeHandle. While the handle is 0, most methods return a sentinel (-1,
 * -1.0f, false or an empty string) and never call native code, and destroy sets the handle back to
 * 0 after freeing the native object. Static helpers create and release the renderer views that
 * setPreview wraps into a video sink. Frame observers are wrapped in proxy objects held in fields,
 * and play also starts the shared audio manager on the main thread.
 */
package com.player.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import org.talroro.core.audio.RtcAudioManager;
import org.talroro.core.video.BBRtcVideoSink;
import org.talroro.webrtc.CalledByNative;
import org.talroro.webrtc.IVideoRender;
import org.talroro.webrtc.Logging;
import org.talroro.webrtc.SurfaceViewRenderer;
import org.talroro.webrtc.TextureViewRenderer;

public class BBMediaPlayer {
	private static final String TAG = "BBMediaPlayer";
	/**
	 * Address of the native player; 0 means none is attached or it has been destroyed, and most
	 * methods check it before any native call.
	 */
	private long mNativeHandle;
	/**
	 * Single listener for native callbacks; while it is null, callbacks are dropped.
	 */
	private BBMediaPlayerEvent mEventHandler;
	/**
	 * Proxy now registered with native code for video frames, or null; registerVideoFrameObserver
	 * replaces or clears it.
	 */
	private VideoFrameProxy mVideoFrameProxy;
	private AudioFrameProxy mAudioFrameProxy;
	/**
	 * Audio manager supplied by the caller; play calls start on it, and nothing in this class
	 * stops it.
	 */
	private RtcAudioManager mAudioManager;
	/**
	 * Bound to the main looper; play uses it to post the audio start when it is called from
	 * another thread.
	 */
	private Handler mMainHandler;

	/**
	 * The context argument is not kept; audioManager must be non-null before play is called, since
	 * play dereferences it.
	 */
	public BBMediaPlayer(Context context, RtcAudioManager audioManager) {
		mNativeHandle = 0L;
		mEventHandler = null;
		mVideoFrameProxy = null;
		mAudioFrameProxy = null;
		mAudioManager = audioManager;
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Returns null for a null context, otherwise a visible TextureViewRenderer that
	 * ReleaseRenderView can later release.
	 */
	public static TextureView CreateTextureView(Context context) {
		if (context == null) {
			return null;
		}

		TextureView view = new TextureViewRenderer(context);
		view.setVisibility(View.VISIBLE);

		return view;
	}

	/**
	 * Releases only the two renderer types this class creates; a null view or any other View is
	 * left untouched.
	 */
	public static void ReleaseRenderView(View view) {
		if (view == null) {
			return;
		}

		if (view instanceof SurfaceViewRenderer) {
			SurfaceViewRenderer renderer = (SurfaceViewRenderer)view;
			renderer.release();
		}
		else if (view instanceof TextureViewRenderer) {
			TextureViewRenderer renderer = (TextureViewRenderer)view;
			renderer.release();
		}
	}

	/**
	 * Like CreateTextureView but based on SurfaceView, with the renderer's hardware scaler turned
	 * off before it is returned.
	 */
	public static SurfaceView createRendererView(Context context) {
		if (context == null) {
			return null;
		}

		SurfaceViewRenderer renderer = new SurfaceViewRenderer(context);
		renderer.setEnableHardwareScaler(false);
		renderer.setVisibility(View.VISIBLE);

		return renderer;
	}

	/**
	 * True when the caller runs on the main looper's thread; play uses it to choose between
	 * running inline and posting.
	 */
	private boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	/**
	 * Frees the native object when the player is collected without destroy having been called;
	 * after destroy the handle is 0, so this returns at once.
	 */
	protected void finalize() throws Throwable {
		if (mNativeHandle == 0) {
			return;
		}
		// The finally block keeps the superclass finalizer running even if destroy throws.
		try {
			destroy();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Stores the handle without checking it and without freeing any previous one; setting 0 makes
	 * the wrapper inert, as destroy does, but frees nothing.
	 */
	public void setNativeHandle(long handle) {
		mNativeHandle = handle;
	}

	public long getNativeHandle() {
		return mNativeHandle;
	}

	/**
	 * Frees the native object once; zeroing the handle afterwards makes later calls, including
	 * finalize and a second destroy, return early instead of reusing a freed address.
	 */
	public void destroy() {
		if (mNativeHandle == 0) {
			return;
		}
		nativeObjectDestroy(mNativeHandle);
		mNativeHandle = 0;
	}

	public void setEventHandler(BBMediaPlayerEvent eventHandler) {
		mEventHandler = eventHandler;
	}

	/**
	 * A view that implements IVideoRender gets user id "0" and is wrapped in a new BBRtcVideoSink;
	 * any other view, or null, sends a null sink to native code, and the native result is
	 * returned.
	 */
	public int setPreview(View view) {
		if (mNativeHandle == 0) {
			return -1;
		}

		BBRtcVideoSink videoSink = null;
		if (view instanceof IVideoRender) {
			IVideoRender render = (IVideoRender)view;
			render.setUserId(String.valueOf(0));

			videoSink = new BBRtcVideoSink(render);
			Logging.i(TAG, "setPreview view:" + view);
		}

		return nativeSetPreview(mNativeHandle, videoSink);
	}

	public int setToken(String token) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetToken(mNativeHandle, token);
	}

	/**
	 * Returns the native state code, or -1 with no handle; -1 is not one of the PLAYER_STATE
	 * values in Constants, which run 0 to 6.
	 */
	public int getState() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetState(mNativeHandle);
	}

	public int setRenderMode(int mode) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetRenderMode(mNativeHandle, mode);
	}

	public int setRenderRotation(int rotation) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetRenderRotation(mNativeHandle, rotation);
	}

	public int enableMirror(boolean enable) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeEnableMirror(mNativeHandle, enable);
	}

	public int enableHWAcceleration(boolean enable) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeEnableHWAcceleration(mNativeHandle, enable);
	}

	public int setVideoFilter(int filter) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetVideoFilter(mNativeHandle, filter);
	}

	public int setTimeout(int timeout) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetTimeout(mNativeHandle, timeout);
	}

	public int setBitrateIndex(int index) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetBitrateIndex(mNativeHandle, index);
	}

	public int switchStream(String liveURL) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSwitchStream(mNativeHandle, liveURL);
	}

	public int setMute(boolean mute) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetMute(mNativeHandle, mute);
	}

	/**
	 * With no handle this reports false, so a detached player looks the same as an unmuted one.
	 */
	public boolean getMute() {
		if (mNativeHandle == 0) {
			return false;
		}
		return nativeGetMute(mNativeHandle);
	}

	public int setVolume(int volume) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetVolume(mNativeHandle, volume);
	}

	public int getVolume() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetVolume(mNativeHandle);
	}

	public int enableShowStatistic(boolean enable) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeEnableShowStatistic(mNativeHandle, enable);
	}

	public int setParameters(String parameters) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetParameters(mNativeHandle, parameters);
	}

	/**
	 * Gives an empty string rather than null when there is no handle.
	 */
	public String getParameters(String key) {
		if (mNativeHandle == 0) {
			return "";
		}
		return nativeGetParameters(mNativeHandle, key);
	}

	public int setProgressInterval(int intervalMs) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetProgressInterval(mNativeHandle, intervalMs);
	}

	public int setWatermarkImage(String filePath, float opacity, int x, int y, int width, int height){
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetWatermarkImage(mNativeHandle, filePath, opacity, x, y,width, height);
	}

	public int setWatermarkText(String text, int fontSize, long fontColor, float opacity, int x,
	                             int y, int width, int height){
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetWatermarkText(mNativeHandle, text, fontSize, fontColor, opacity, x, y, width, height);
	}

	public String getMediaInfo() {
		if (mNativeHandle == 0) {
			return "";
		}
		return nativeGetMediaInfo(mNativeHandle);
	}

	public int getAudioTrackCount() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetAudioTrackCount(mNativeHandle);
	}

	public int getAudioTrackIndex() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetAudioTrackIndex(mNativeHandle);
	}

	public int setAudioTrackIndex(int index) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetAudioTrackIndex(mNativeHandle, index);
	}

	public int getBitrateCount() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetBitrateCount(mNativeHandle);
	}

	public int getBitrateIndex() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetBitrateIndex(mNativeHandle);
	}

	public int enableSmoothSwitchBitrate(boolean enable) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeEnableSmoothSwitchBitrate(mNativeHandle, enable);
	}

	public int getDuration() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetDuration(mNativeHandle);
	}

	public int getCurrentPosition() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetCurrentPosition(mNativeHandle);
	}

	public int getLoadingPosition() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetLoadingPosition(mNativeHandle);
	}

	public int seekTo(int position) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSeekTo(mNativeHandle, position);
	}

	public int seekTo2(int position) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSeekTo2(mNativeHandle, position);
	}

	public int getVideoWidth() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetVideoWidth(mNativeHandle);
	}

	public int getVideoHeight() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetVideoHeight(mNativeHandle);
	}

	/**
	 * The float sentinel -1.0f stands for a missing handle, in the same way -1 does in the int
	 * getters.
	 */
	public float getPlaybackRate() {
		if (mNativeHandle == 0) {
			return -1.0f;
		}
		return nativeGetPlaybackRate(mNativeHandle);
	}

	public int setPlaybackRate(float playbackRate) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetPlaybackRate(mNativeHandle, playbackRate);
	}

	public boolean isLooping() {
		if (mNativeHandle == 0) {
			return false;
		}
		return nativeIsLooping(mNativeHandle);
	}

	public int setLooping(boolean looping) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetLooping(mNativeHandle, looping);
	}

	public int setAutoPlay(boolean autoPlay) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetAutoPlay(mNativeHandle, autoPlay);
	}

	public int setAudioPitch(int pitch) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeSetAudioPitch(mNativeHandle, pitch);
	}

	public int getCurrentRenderPts() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeGetCurrentRenderPts(mNativeHandle);
	}

	/**
	 * Starts the audio manager before native playback. On the main thread the start runs inline;
	 * on any other thread it is posted to the main looper while nativePlay runs at once, so there
	 * the audio start may come after playback begins. The audio manager is started even if
	 * nativePlay then fails.
	 */
	public int play(int startPos) {
		if (mNativeHandle == 0) {
			return -1;
		}

		if (!isMainThread()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mAudioManager.start(null);
				}
			});
		} else {
			mAudioManager.start(null);
		}

		return nativePlay(mNativeHandle, startPos);
	}

	public int pause() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativePause(mNativeHandle);
	}

	public int resume() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeResume(mNativeHandle);
	}

	public int stop() {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeStop(mNativeHandle);
	}

	public int screenshot(String filePath) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeScreenshot(mNativeHandle, filePath);
	}

	/**
	 * Links another player's native object to this one at viewIndex; player must be non-null, and
	 * its handle is read as it is, so a destroyed peer is passed as 0.
	 */
	public int bindPlayer(BBMediaPlayer player, int viewIndex) {
		if (mNativeHandle == 0) {
			return -1;
		}
		return nativeBindPlayer(mNativeHandle, player.getNativeHandle(), viewIndex);
	}

	/**
	 * Has no return value, so a failed unbind cannot be reported; the no-handle case also returns
	 * quietly.
	 */
	public void unbindPlayer(BBMediaPlayer player) {
		if (mNativeHandle == 0) {
			return;
		}
		nativeUnbindPlayer(mNativeHandle, player.getNativeHandle());
	}

	public void unbindAllPlayer() {
		if (mNativeHandle == 0) {
			return;
		}
		nativeUnbindAllPlayer(mNativeHandle);
	}

	public int enableStream(boolean audioEnable, boolean videoEnable) {
		if (mNativeHandle == 0) {
			return -1;
		}

		return nativeEnableStream(mNativeHandle, audioEnable, videoEnable);
	}

	/**
	 * Replaces or clears the video frame observer. If a proxy already exists, or the observer is
	 * null, null is first sent to native code and the proxy is dropped; a non-null observer is
	 * then wrapped and registered, and the native result is returned. For example, registering A
	 * and then B clears A's proxy before B's goes in, while passing null returns 0.
	 */
	public int registerVideoFrameObserver(IVideoFrameObserver observer) {
		if (mVideoFrameProxy != null || observer == null) {
			nativeRegisterVideoFrameObserver(mNativeHandle, null);

			mVideoFrameProxy = null;
		}

		if (observer != null) {
			// The proxy stays in a field so the object passed to native code is still referenced
			// from Java.
			mVideoFrameProxy = new VideoFrameProxy(observer);

			return nativeRegisterVideoFrameObserver(mNativeHandle, mVideoFrameProxy);
		}

		return 0;
	}

	/**
	 * Follows the same replace-or-clear steps as registerVideoFrameObserver, for audio frames.
	 */
	public int registerAudioFrameObserver(IAudioFrameObserver observer) {
		if (mAudioFrameProxy != null || observer == null) {
			nativeRegisterAudioFrameObserver(mNativeHandle, null);

			mAudioFrameProxy = null;
		}

		if (observer != null) {
			mAudioFrameProxy = new AudioFrameProxy(observer);

			return nativeRegisterAudioFrameObserver(mNativeHandle, mAudioFrameProxy);
		}

		return 0;
	}

	@CalledByNative
	private void onEvent(int eventId, int eventArg) {
		// Reads the field once into a local, so a concurrent setEventHandler(null) between the
		// null check and the call cannot cause a NullPointerException; the other callbacks copy it
		// the same way.
		BBMediaPlayerEvent eventHandler = mEventHandler;
		if (eventHandler != null) {
			eventHandler.onEvent(this, eventId, eventArg);
		}
	}

	@CalledByNative
	private void onCurrentPositionUpdate(int position, int loadingPosition) {
		BBMediaPlayerEvent eventHandler = mEventHandler;
		if (eventHandler != null) {
			// The second native value, the loading position, is passed on as the handler's third
			// argument.
			eventHandler.onCurrentPositionUpdate(this, position, loadingPosition);
		}
	}

	@CalledByNative
	private void onLoadingProgress(float progress) {
		BBMediaPlayerEvent eventHandler = mEventHandler;
		if (eventHandler != null) {
			eventHandler.onLoadingProgress(this, progress);
		}
	}

	@CalledByNative
	private void onMediaSourceChanged(MediaSourceInfo sourceInfo) {
		BBMediaPlayerEvent eventHandler = mEventHandler;
		// The native-built source info is handed to the listener unchanged.
		if (eventHandler != null) {
			eventHandler.onMediaSourceChanged(this, sourceInfo);
		}
	}

	@CalledByNative
	private void onStateChanged(int state) {
		BBMediaPlayerEvent eventHandler = mEventHandler;
		if (eventHandler != null) {
			eventHandler.onStateChanged(this, state);
		}
	}

	@CalledByNative
	private void onTrackChanged(MediaTrackInfo trackInfo) {
		BBMediaPlayerEvent eventHandler = mEventHandler;
		if (eventHandler != null) {
			eventHandler.onTrackChanged(this, trackInfo);
		}
	}


	/**
	 * Native entry points; each takes the handle as its first argument, and sinks and observers
	 * are passed as plain Object.
	 */
	private native void nativeInit(long nativeHandle);
	private native int nativeObjectDestroy(long nativeHandle);
	private native int nativeSetToken(long nativeHandle, String token);
	private native int nativeGetState(long nativeHandle);
	private native int nativeSetRenderMode(long nativeHandle, int mode);
	private native int nativeSetRenderRotation(long nativeHandle, int rotation);
	private native int nativeEnableMirror(long nativeHandle, boolean enable);
	private native int nativeEnableHWAcceleration(long nativeHandle, boolean enable);
	private native int nativeSetVideoFilter(long nativeHandle, int filter);
	private native int nativeSetTimeout(long nativeHandle, int timeout);
	private native int nativeSetBitrateIndex(long nativeHandle, int index);
	private native int nativeSwitchStream(long nativeHandle, String liveURL);
	private native int nativeSetMute(long nativeHandle, boolean mute);
	private native boolean nativeGetMute(long nativeHandle);
	private native int nativeSetVolume(long nativeHandle, int volume);
	private native int nativeGetVolume(long nativeHandle);
	private native int nativeEnableShowStatistic(long nativeHandle, boolean enable);
	private native int nativeSetParameters(long nativeHandle, String parameters);
	private native String nativeGetParameters(long nativeHandle, String key);
	private native int nativeSetProgressInterval(long nativeHandle, int intervalMs);
	private native int nativeSetWatermarkImage(long nativeHandle, String filePath, float opacity, int x, int y, int width, int height);
	private native int nativeSetWatermarkText(long nativeHandle, String text, int fontSize, long fontColor, float opacity, int x, int y, int width, int height);
	private native String nativeGetMediaInfo(long nativeHandle);
	private native int nativeGetAudioTrackCount(long nativeHandle);
	private native int nativeGetAudioTrackIndex(long nativeHandle);
	private native int nativeSetAudioTrackIndex(long nativeHandle, int index);
	private native int nativeGetBitrateCount(long nativeHandle);
	private native int nativeGetBitrateIndex(long nativeHandle);
	private native int nativeEnableSmoothSwitchBitrate(long nativeHandle, boolean enable);
	private native int nativeGetDuration(long nativeHandle);
	private native int nativeGetCurrentPosition(long nativeHandle);
	private native int nativeGetLoadingPosition(long nativeHandle);
	private native int nativeSeekTo(long nativeHandle, int position);
	private native int nativeSeekTo2(long nativeHandle, int position);
	private native int nativeGetVideoWidth(long nativeHandle);
	private native int nativeGetVideoHeight(long nativeHandle);
	private native float nativeGetPlaybackRate(long nativeHandle);
	private native int nativeSetPlaybackRate(long nativeHandle, float playbackRate);
	private native boolean nativeIsLooping(long nativeHandle);
	private native int nativeSetLooping(long nativeHandle, boolean looping);
	private native int nativeSetAutoPlay(long nativeHandle, boolean autoPlay);
	private native int nativeGetCurrentRenderPts(long nativeHandle);
	private native int nativePlay(long nativeHandle, int startPos);
	private native int nativePause(long nativeHandle);
	private native int nativeResume(long nativeHandle);
	private native int nativeStop(long nativeHandle);
	private native int nativeScreenshot(long nativeHandle, String filePath);
	/**
	 * The sink may be null, as setPreview sends for views that are not IVideoRender.
	 */
	private native int nativeSetPreview(long nativeHandle, Object sink);
	private native int nativeBindPlayer(long nativeHandle, long bindHandle, int viewIndex);
	private native void nativeUnbindPlayer(long nativeHandle, long bindHandle);
	private native void nativeUnbindAllPlayer(long nativeHandle);
	private native int nativeRegisterVideoFrameObserver(long nativeHandle, Object observer);
	private native int nativeRegisterAudioFrameObserver(long nativeHandle, Object observer);
	private native int nativeEnableStream(long nativeHandle, boolean audioEnable, boolean videoEnable);
	private native int nativeSetAudioPitch(long nativeHandle, int pitch);
}
