/*
 * Bridges one BBMediaPlayer to Dart over a MethodChannel of its own. onMethodCall routes each
 * incoming call to the matching player method and sends back the player's return value. Player
 * callbacks go through eventListener, are turned into HashMaps by sourceInfoToMap and
 * trackInfoToMap, and are posted to the main thread by dispatchEvent before going out on the
 * channel. The engine also keeps a list of the ids of players bound to it, and bindPlayer,
 * unbindPlayer, unbindAllPlayers and destroy keep that list in step with the native binding. Dart
 * can reach the engine only after setupChannel runs, and destroy nulls the player so that later
 * calls fail.
 */
package com.dalvevex.player;

import android.os.Handler;
import android.os.Looper;

import com.player.core.BBMediaPlayer;
import com.player.core.BBMediaPlayerEvent;
import com.player.core.MediaSourceInfo;
import com.player.core.MediaTrackInfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.talroro.webrtc.Logging;

public class PlayerEngine implements MethodChannel.MethodCallHandler {
    /**
     * Set to null by destroy, and each player case in onMethodCall checks it through checkPlayer
     * before use.
     */
    public BBMediaPlayer player;
    /**
     * Holds the ids of players this one is bound to. An id is added only when bindPlayer gets 0
     * back, and binding the same id twice adds it twice.
     */
    private ArrayList<Integer> boundPlayerIds;
    /**
     * Appended to the channel name in setupChannel, so each engine listens on its own channel; for
     * example, id 3 gives dalvevex/playerkit/3.
     */
    private Integer playerId;

    /**
     * Tied to the main looper so that dispatchEvent can move native callbacks onto the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until setupChannel runs, and dispatchEvent drops any event that runs while it is
     * still null.
     */
    private MethodChannel channel;

    public PlayerEngine(BBMediaPlayer player, Integer playerId) {
        this.player = player;
        this.playerId = playerId;
        // eventListener is a field initializer, so it is already built when the constructor body
        // runs and passes it to the player.
        this.player.setEventHandler(this.eventListener);

        boundPlayerIds = new ArrayList<>();
    }

    /**
     * When the player is gone, for example after destroy, this reports error code -102 and returns
     * false. Callers must return at once on false so the result is not answered twice.
     */
    private boolean checkPlayer(MethodChannel.Result result) {
        if (player == null) {
            result.error("-102", "engine is null", null);
            return false;
        }
        return true;
    }

    // Player callbacks arrive on native threads; the channel must be used on the main thread.
    private void dispatchEvent(final String eventName, final HashMap args) {
        // The channel is read when the runnable runs, not when the event fires, so an event queued
        // just before setupChannel is still sent if the channel exists by then.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    channel.invokeMethod(eventName, args);
                }
            }
        });
    }

    /**
     * Each callback builds a new map for its event and hands it to dispatchEvent. The
     * BBMediaPlayer parameter is never read.
     */
    private final BBMediaPlayerEvent eventListener = new BBMediaPlayerEvent() {
        @Override
        public void onEvent(BBMediaPlayer player, int eventId, int eventError) {
            HashMap data = new HashMap();
            data.put("event", eventId);
            data.put("error", eventError);
            dispatchEvent("onPlayerEvent", data);
        }

        @Override
        public void onStateChanged(BBMediaPlayer player, int state) {
            HashMap data = new HashMap();
            data.put("state", state);
            dispatchEvent("onPlayerStateChanged", data);
        }

        @Override
        public void onTrackChanged(BBMediaPlayer player, MediaTrackInfo trackInfo) {
            HashMap map = new HashMap();
            // Here the track is sent as a nested map, while sourceInfoToMap sends its tracks as
            // JSON strings.
            map.put("trackInfo", trackInfoToMap(trackInfo));
            dispatchEvent("onPlayerTrackChange", map);
        }

        @Override
        public void onMediaSourceChanged(BBMediaPlayer player, MediaSourceInfo sourceInfo) {
            HashMap map = new HashMap();
            map.put("sourceInfo", sourceInfoToMap(sourceInfo));
            dispatchEvent("onPlayerMediaSourceChanged", map);
        }

        @Override
        public void onLoadingProgress(BBMediaPlayer player, float progress) {
            HashMap map = new HashMap();
            map.put("progress", progress);
            dispatchEvent("onPlayerLoadingProgress", map);
        }

        @Override
        public void onCurrentPositionUpdate(BBMediaPlayer player, int audioPts, int videoPts) {
            HashMap map = new HashMap();
            // The audio and video positions are sent separately, as the player gives them, without
            // being compared or merged.
            map.put("audioPts", audioPts);
            map.put("videoPts", videoPts);
            dispatchEvent("onPlayerCurrentPositionUpdate", map);
        }
    };

    /**
     * Copies the title, url and duration under the keys shown, then turns each track into a JSON
     * string through trackInfoToMap and JSONObject. A source with no tracks gives an empty list.
     */
    private HashMap<String, Object> sourceInfoToMap(MediaSourceInfo sourceInfo) {
        HashMap data = new HashMap();
        data.put("title", sourceInfo.title);
        data.put("coverURL", sourceInfo.url);
        data.put("rxBytes", sourceInfo.duration);

        ArrayList<String> strings = new ArrayList<>();

        Iterator<MediaTrackInfo> iterator = sourceInfo.tracks.iterator();
        while (iterator.hasNext()) {
            MediaTrackInfo trackInfo = iterator.next();
            strings.add(new JSONObject(trackInfoToMap(trackInfo)).toString());
        }

        data.put("tracks", strings);

        return data;
    }

    /**
     * Every field is copied whatever the trackType, so an audio track still carries the video
     * entries and a video track the audio ones.
     */
    private HashMap<String, Object> trackInfoToMap(MediaTrackInfo trackInfo) {
        HashMap data = new HashMap();
        data.put("trackType", trackInfo.type);
        data.put("bitrateIndex", trackInfo.index);
        data.put("videoWidth", trackInfo.width);
        data.put("videoHeight", trackInfo.height);
        data.put("videoFrameRate", trackInfo.fps);
        data.put("audioSampleRate", trackInfo.sampleRate);
        data.put("audioChannels", trackInfo.channels);
        data.put("audioSampleFormat", trackInfo.sampleFormat);
        data.put("trackBitrate", trackInfo.bitrate);

        return data;
    }

    /**
     * Returns -3 and leaves the list alone when this engine has no player. Otherwise it returns
     * the native result and records the id only when that result is 0.
     */
    public int bindPlayer(BBMediaPlayer other, int id, int index) {
        BBMediaPlayer localPlayer = player;
        if (localPlayer == null) {
            return -3;
        }

        int ret = localPlayer.bindPlayer(other, index);
        if (ret == 0) {
            boundPlayerIds.add(id);
        }

        return ret;
    }

    public void destroy() {
        Logging.i("BBPlayerPlugin", "PlayerEngine destory");

        // Nulling the player makes checkPlayer reject every later channel call. The bound-id list
        // is emptied even when the player was already null.
        BBMediaPlayer localPlayer = player;
        if (localPlayer != null) {
            player.destroy();
            player = null;
        }

        boundPlayerIds.clear();
    }

    /**
     * Returns the live list, not a copy, so any change the caller makes alters this engine's
     * record.
     */
    public ArrayList<Integer> getBoundPlayerIds() {
        return boundPlayerIds;
    }

    public BBMediaPlayer getPlayer() {
        return player;
    }

    private void init() {

    }

    /**
     * Must run before Dart can call in or receive events. Calling it again replaces the channel
     * with a new one on the same name.
     */
    public void setupChannel(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "dalvevex/playerkit/" + playerId);
        channel.setMethodCallHandler(this);
    }

    /**
     * Returns early when there is no player, and then leaves the bound-id list as it is.
     */
    public void unbindAllPlayers() {
        BBMediaPlayer localPlayer = player;
        if (localPlayer == null) {
            return;
        }
        localPlayer.unbindAllPlayer();
        boundPlayerIds.clear();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each player case answers with the native return value. A missing argument makes
        // call.argument return null, and unboxing that into an int or boolean throws
        // NullPointerException before the player is reached.
        switch (call.method) {
            case "init":
                if (!checkPlayer(result)) return;
                init();
                result.success(null);
                break;
            case "destroy":
                if (!checkPlayer(result)) return;
                destroy();
                result.success(null);
                break;
            case "setToken": {
                if (!checkPlayer(result)) return;
                String token = call.argument("token");
                result.success(player.setToken(token));
                break;
            }
            case "setTimeout": {
                if (!checkPlayer(result)) return;
                int timeout = call.argument("timeout");
                result.success(player.setTimeout(timeout));
                break;
            }
            case "enableStream": {
                if (!checkPlayer(result)) return;
                // The keys are read video first, but enableStream takes audio first, so the two
                // are passed in swapped order.
                boolean videoEnable = call.argument("video");
                boolean audioEnable = call.argument("audio");
                result.success(player.enableStream(audioEnable, videoEnable));
                break;
            }
            case "switchStream": {
                if (!checkPlayer(result)) return;
                String streamURL = call.argument("url");
                result.success(player.switchStream(streamURL));
                break;
            }
            case "getMediaInfo": {
                if (!checkPlayer(result)) return;
                result.success(player.getMediaInfo());
                break;
            }
            case "setAutoPlay": {
                if (!checkPlayer(result)) return;
                boolean enable = call.argument("play");
                result.success(player.setAutoPlay(enable));
                break;
            }
            case "play": {
                if (!checkPlayer(result)) return;
                int startPos = call.argument("pos");
                result.success(player.play(startPos));
                break;
            }
            case "pause": {
                if (!checkPlayer(result)) return;
                result.success(player.pause());
                break;
            }
            case "resume": {
                if (!checkPlayer(result)) return;
                result.success(player.resume());
                break;
            }
            case "stop": {
                if (!checkPlayer(result)) return;
                result.success(player.stop());
                break;
            }
            case "getState": {
                if (!checkPlayer(result)) return;
                result.success(player.getState());
                break;
            }
            case "setLooping": {
                if (!checkPlayer(result)) return;
                boolean enable = call.argument("loop");
                result.success(player.setLooping(enable));
                break;
            }
            case "isLooping": {
                if (!checkPlayer(result)) return;
                result.success(player.isLooping());
                break;
            }
            case "getDuration": {
                if (!checkPlayer(result)) return;
                result.success(player.getDuration());
                break;
            }
            case "seekTo": {
                if (!checkPlayer(result)) return;
                int position = call.argument("pos");
                result.success(player.seekTo(position));
                break;
            }
            case "seekTo2": {
                if (!checkPlayer(result)) return;
                // Kept boxed, so a missing pos is passed on as null instead of failing on unboxing
                // here.
                Integer position = call.argument("pos");
                result.success(player.seekTo2(position));
                break;
            }
            case "getCurrentPosition": {
                if (!checkPlayer(result)) return;
                result.success(player.getCurrentPosition());
                break;
            }
            case "getLoadingPosition": {
                if (!checkPlayer(result)) return;
                result.success(player.getLoadingPosition());
                break;
            }
            case "setMute": {
                if (!checkPlayer(result)) return;
                boolean mute = call.argument("mute");
                result.success(player.setMute(mute));
                break;
            }
            case "getMute": {
                if (!checkPlayer(result)) return;
                result.success(player.getMute());
                break;
            }
            case "setVolume": {
                if (!checkPlayer(result)) return;
                int volume = call.argument("volume");
                result.success(player.setVolume(volume));
                break;
            }
            case "getVolume": {
                if (!checkPlayer(result)) return;
                result.success(player.getVolume());
                break;
            }
            case "setPlaybackRate": {
                if (!checkPlayer(result)) return;
                // Going through Number lets an Integer or a Double from Dart become a float, for
                // example 2 or 1.5.
                float rate = ((Number) call.argument("rate")).floatValue();
                result.success(player.setPlaybackRate(rate));
                break;
            }
            case "getPlaybackRate": {
                if (!checkPlayer(result)) return;
                result.success(player.getPlaybackRate());
                break;
            }
            case "getAudioTrackCount": {
                if (!checkPlayer(result)) return;
                result.success(player.getAudioTrackCount());
                break;
            }
            case "getAudioTrackIndex": {
                if (!checkPlayer(result)) return;
                result.success(player.getAudioTrackIndex());
                break;
            }
            case "setAudioTrackIndex": {
                if (!checkPlayer(result)) return;
                int index = call.argument("index");
                result.success(player.setAudioTrackIndex(index));
                break;
            }
            case "enableSmoothSwitchBitrate": {
                if (!checkPlayer(result)) return;
                boolean enable = call.argument("enable");
                result.success(player.enableSmoothSwitchBitrate(enable));
                break;
            }
            case "getBitrateCount": {
                if (!checkPlayer(result)) return;
                result.success(player.getBitrateCount());
                break;
            }
            case "getBitrateIndex": {
                if (!checkPlayer(result)) return;
                result.success(player.getBitrateIndex());
                break;
            }
            case "setBitrateIndex": {
                if (!checkPlayer(result)) return;
                int index = call.argument("index");
                result.success(player.setBitrateIndex(index));
                break;
            }
            case "setAudioPitch": {
                if (!checkPlayer(result)) return;
                int semiTone = call.argument("pitch");
                result.success(player.setAudioPitch(semiTone));
                break;
            }
            case "setVideoFilter": {
                if (!checkPlayer(result)) return;
                int type = call.argument("type");
                result.success(player.setVideoFilter(type));
                break;
            }
            case "setProgressInterval": {
                if (!checkPlayer(result)) return;
                int interval = call.argument("interval");
                result.success(player.setProgressInterval(interval));
                break;
            }
            case "getVideoWidth": {
                if (!checkPlayer(result)) return;
                result.success(player.getVideoWidth());
                break;
            }
            case "getVideoHeight": {
                if (!checkPlayer(result)) return;
                result.success(player.getVideoHeight());
                break;
            }
            case "screenshot": {
                if (!checkPlayer(result)) return;
                String filename = call.argument("filename");
                result.success(player.screenshot(filename));
                break;
            }
            case "setRenderMode": {
                if (!checkPlayer(result)) return;
                int mode = call.argument("mode");
                result.success(player.setRenderMode(mode));
                break;
            }
            case "setRenderRotation": {
                if (!checkPlayer(result)) return;
                int rotation = call.argument("rotation");
                result.success(player.setRenderRotation(rotation));
                break;
            }
            case "enableMirror": {
                if (!checkPlayer(result)) return;
                boolean enable = call.argument("enable");
                result.success(player.enableMirror(enable));
                break;
            }
            case "getCurrentRenderPts": {
                if (!checkPlayer(result)) return;
                result.success(player.getCurrentRenderPts());
                break;
            }
            case "enableHWAcceleration": {
                if (!checkPlayer(result)) return;
                boolean enable = call.argument("enable");
                result.success(player.enableHWAcceleration(enable));
                break;
            }
            case "setParameters": {
                if (!checkPlayer(result)) return;
                String param = call.argument("param");
                result.success(player.setParameters(param));
                break;
            }
            case "getParameters": {
                if (!checkPlayer(result)) return;
                String key = call.argument("key");
                result.success(player.getParameters(key));
                break;
            }
            // Answers not-implemented without checking the player, the same as for an unknown
            // method.
            case "setPreview":
                result.notImplemented();
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Does nothing when there is no player. Integer.valueOf makes remove drop the element equal to
     * pid, not the one at index pid, and only the first such element is removed.
     */
    public void unbindPlayer(BBMediaPlayer other, int pid) {
        BBMediaPlayer localPlayer = player;
        if (localPlayer == null) {
            return;
        }

        localPlayer.unbindPlayer(other);
        boundPlayerIds.remove(Integer.valueOf(pid));
    }
}
