/*
 * Connects a Flutter method channel to a native media manager and to a map of player engines,
 * keyed by integer ids that this class hands out. Dart calls arrive in onMethodCall. Most calls
 * need the manager, which only the Dart "initialize" call creates; until then they fail with error
 * "-101". Manager events are posted back over the same channel on the main thread. The class also
 * keeps platform views by id to attach to players, and handles system music volume, window
 * brightness and audio focus. On focus loss it pauses the players that are playing and resumes
 * them on the next gain.
 */
package com.dalvevex.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.player.core.BBMediaManager;
import com.player.core.BBMediaManagerEvent;
import com.player.core.BBMediaPlayer;
import com.player.core.Constants;
import com.player.core.MediaLoadInfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.talroro.webrtc.Logging;

/**
 * Flutter 插件
 */
public class BBPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    // FlutterMethod channel
    private MethodChannel channel;
    /**
     * Kept so ensureAudioManager can reach the application context and new engines can set up
     * their channels; it is null before onAttachedToEngine and after onDetachedFromEngine.
     */
    private FlutterPlugin.FlutterPluginBinding pluginBinding;
    private Context context;
    /**
     * A new receiver is made on every activity attach and unregistered on every detach, so the two
     * calls must stay paired.
     */
    private VolumeReceiver volumeReceiver;
    /**
     * Needed by setBrightness, getBrightness and the volume receiver; these calls dereference it,
     * so they only work after onAttachedToActivity.
     */
    private ActivityPluginBinding activityBinding;

    private AudioManager audioManager;
    /**
     * Passed as the flags of setStreamVolume; with 0 no flag is set, so changing the volume from
     * Dart shows no system volume panel.
     */
    private int volumeFlags = 0;
    /**
     * Built once on API 26 and later and then reused, so abandonAudioFocus can release the same
     * request that was granted.
     */
    private AudioFocusRequest focusRequest;
    private AudioAttributes audioAttributes;

    /**
     * Channel messages are sent to Dart from the main looper, so manager callbacks, which may come
     * from other threads, are posted here first.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Pre-incremented before each use, so the first player gets id 1 and ids are never reused in
     * one engine lifetime; -1 is left free as the failure reply.
     */
    private int lastPlayerId = 0;
    /**
     * Both maps are created in initialize and hold platform view ids and player ids; they are only
     * reached from main-thread callbacks.
     */
    private HashMap<Integer, View> views;
    private HashMap<Integer, PlayerEngine> players;

    // Playback manager
    private BBMediaManager mediaManager;

    /**
     * On failure this has already replied to Dart with code "-101", so every caller must return at
     * once and not reply a second time.
     */
    private boolean checkEngine(@NonNull MethodChannel.Result result) {
        if (mediaManager==null) {
            result.error("-101", "engine is null", null);
            return false;
        }
        return true;
    }

    /**
     * The float cast comes before the division, so the ratio is not truncated: a volume of 7 with
     * a maximum of 15 gives about 0.467, not 0.
     */
    private float getVolumeRatio() {
        ensureAudioManager();
        return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Creates the manager lazily from pluginBinding, so it must first run while the plugin is
     * attached to the engine.
     */
    private void ensureAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager)
                    this.pluginBinding.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Each callback packs its arguments into a map under fixed keys and sends it by the callback's
     * name; onLoadingProgress sends nothing. It is registered once, when the Dart "initialize"
     * call creates the manager.
     */
    private final BBMediaManagerEvent mediaEventListener =new BBMediaManagerEvent() {
        @Override
        public void onAudioRouteChanged(int route) {
            //当前音频路由发生改变,音源切换
            final HashMap data = new HashMap<String, Object>();
            data.put("route", route);
            sendEvent("onAudioRouteChanged", data);
        }

        @Override
        public void onEvent(int eventId, int error, int loadId) {
            final HashMap data = new HashMap<String, Object>();
            data.put("event", eventId);
            data.put("error", error);
            data.put("loadId", loadId);
            sendEvent("onEvent", data);
        }

        @Override
        public void onLoadingProgress(ArrayList<MediaLoadInfo> list) {
        }

        @Override
        public void onNetworkTypeChanged(int type) {
            final HashMap data = new HashMap<String, Object>();
            data.put("type", type);
            sendEvent("onNetworkTypeChanged", data);
        }

        @Override
        public void onStateChanged(int state, int loadId) {
            final HashMap data = new HashMap<String, Object>();
            data.put("state", state);
            data.put("loadId", loadId);
            sendEvent("onStateChanged", data);
        }
    };

    /**
     * The channel is checked when the posted task runs, not when it is posted, so events that come
     * in after detach from the engine are dropped rather than sent on a null channel.
     */
    private void sendEvent(final String eventName, final HashMap data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    channel.invokeMethod(eventName, data);
                }
            }
        });
    }

    /**
     * Listens only for the volume-changed broadcast and reads the stream type from it, with -1
     * when the extra is absent.
     */
    private class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                int streamType = intent.getIntExtra(
                        "android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
            }
        }
    }

    public BBPlayerPlugin() {
    }

    /**
     * An unknown id is ignored; the engine is destroyed before its entry is removed, so a failing
     * destroy leaves the entry in place.
     */
    private void releasePlayer(Integer playerId) {
        PlayerEngine engine =players.get(playerId);
        if (engine == null)
            return;
        engine.destroy();
        players.remove(playerId);
    }

    /**
     * The player's preview is cleared before the view leaves the map. If either the view or the
     * player cannot be found, nothing changes and the view stays registered.
     */
    private void removeView(Integer viewId, Integer playerId) {
        Logging.i("BBPlayerManager", "removeView viewid:"+viewId+", playerId:"+playerId);
        View view = views.get(viewId);
        if (view ==null) {
            Logging.w("BBPlayerManager", "removeView, Not found view " + viewId);
            return;
        }
        PlayerEngine engine = players.get(playerId);
        if (engine ==null || engine.player == null) {
            Logging.w("BBPlayerManager", "removeView, Not found player "+playerId);
            return;
        }
        engine.player.setPreview(null);
        views.remove(viewId);
    }

    /**
     * Only logs and returns for an unknown id or an engine with no player, so Dart still gets a
     * success reply from the caller.
     */
    private void setRenderMode(Integer playerId, int mode) {
        Logging.i("BBPlayerManager","setRenderMode  playerId:"+playerId+", mode:"+mode);
        PlayerEngine engine = players.get(playerId);
        if (engine ==null || engine.player == null) {
            Logging.w("BBPlayerManager","setRenderMode, Not found player "+playerId);
            return;
        }
        engine.player.setRenderMode(mode);
    }

    /**
     * The render mode is applied first, then the view is attached as the preview. The view stays
     * in the map so removeView can find it later under the same id.
     */
    private void setupView(Integer viewId, Integer playerId, int mode) {
        Logging.i("BBPlayerManager","setupView viewid:"+viewId+", playerId:"+playerId+", mode:"+mode);
        View view = views.get(viewId);
        if (view ==null) {
            Logging.w("BBPlayerManager","setupView, Not found view "+viewId);
            return;
        }
        PlayerEngine engine = players.get(playerId);
        if (engine ==null || engine.player == null) {
            Logging.w("BBPlayerManager","setupView, Not found player "+playerId);
            return;
        }
        engine.player.setRenderMode(mode);
        engine.player.setPreview(view);
    }

    /**
     * Uses the same API-level branch as requestAudioFocus. On API 26 and later it does nothing if
     * focus was never requested, because focusRequest is still null.
     */
    void abandonAudioFocus() {
        ensureAudioManager();
        // Abandon audio focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            if (focusListener != null) {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
    }
    /**
     * The view factory is given this plugin; any view stored under an id that is already used
     * replaces the earlier one.
     */
    public void registerView(View view, Integer viewId) {
        views.put(viewId, view);
    }
    /**
     * Sets up the channel, the view factory and both maps, but not the media manager; that waits
     * for the Dart "initialize" call.
     */
    public void initialize(BinaryMessenger messenger, Context applicationContext, PlatformViewRegistry platformViewRegistry) {
        channel = new MethodChannel(messenger, "flutter_dalvevex_player");
        channel.setMethodCallHandler(this);
        // Called to generate a view
        platformViewRegistry.registerViewFactory("BBPlayerRendererView", new PlayerViewFactory(StandardMessageCodec.INSTANCE, this));
        views = new HashMap<Integer, View>();
        players = new HashMap<Integer, PlayerEngine>();
        context = applicationContext;
    }
    /**
     * Registers on the current activity, so activityBinding must already be set;
     * onAttachedToActivity assigns it just before this call.
     */
    public void registerVolumeReceiver() {
        volumeReceiver = new VolumeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        activityBinding.getActivity().registerReceiver(volumeReceiver, filter);
    }

    /**
     * On API 26 and later it builds a media/music request once, accepts delayed gain and routes
     * changes to focusListener; older versions use the stream-based call. The result is only
     * logged, and Dart always gets null.
     */
    void requestAudioFocus() {
        ensureAudioManager();
        // Request audio focus for playback, this will cause the audio from other
        // background sources (such as music playback) to pause.
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                if (audioAttributes == null) {
                    audioAttributes =
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build();
                }
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
            }

            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            // Request audio focus for playback, this will cause the audio from other
            // background sources (such as music playback) to pause.
            result = audioManager.requestAudioFocus(focusListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

        }
        Log.e("BBPlayerManager", "requestAudioFocus result:"+result);
    }
    /**
     * The binding is stored before the receiver is registered, because registerVolumeReceiver
     * reads it.
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        Logging.i("BBPlayerManager","onAttachedToActivity");

        activityBinding = binding;
        registerVolumeReceiver();
    }

    /**
     * The binding is stored before initialize runs, so later calls such as ensureAudioManager and
     * setupChannel can use it.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Logging.i("BBPlayerManager","onAttachedToEngine");

        this.pluginBinding = binding;
        initialize(binding.getBinaryMessenger(), binding.getApplicationContext(), binding.getPlatformViewRegistry());
    }

    /**
     * Only the volume receiver is dropped; activityBinding keeps the old value until the next
     * attach.
     */
    @Override
    public void onDetachedFromActivity() {
        Logging.i("BBPlayerManager","onDetachedFromActivity");

        unregisterVolumeReceiver();
    }

    /**
     * Routed through the same detach and attach paths, so after a configuration change the
     * receiver is registered on the new activity.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    /**
     * The handler is removed and the channel nulled first, so no further calls or events go
     * through it. Players are destroyed only when a manager exists; the views map is left as it
     * is.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Logging.i("BBPlayerManager","onDetachedFromEngine");

        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        if (mediaManager != null) {
            for (PlayerEngine engine : players.values()) {
                engine.destroy();
            }
            players.clear();
            BBMediaManager.destroy();
            mediaManager = null;
        }
        this.pluginBinding =null;
    }

    /**
     * Each case replies exactly once: success, notImplemented, or the "-101" error from
     * checkEngine. Cases that check the engine return right after a failed check.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result)  {
        switch (call.method) {
            case "initialize": {
                // The argument is unboxed into an int, so uid must be present as an integer.
                int uid = call.argument("uid");
                // A repeated call keeps the first manager and ignores the new uid, yet still
                // replies with success.
                if (mediaManager == null) {
                    mediaManager = BBMediaManager.create(context, uid);
                    mediaManager.setEventHandler(mediaEventListener);
                }
                result.success(null);
                break;
            }
            // Same teardown as onDetachedFromEngine: engines are destroyed, the map is cleared,
            // then the manager is destroyed through its static method, so a later "initialize"
            // creates a fresh one.
            case "destroy": {
                if (mediaManager != null) {
                    for (PlayerEngine engine : players.values()) {
                        engine.destroy();
                    }
                    players.clear();
                    BBMediaManager.destroy();
                    mediaManager = null;
                }
                result.success(null);
                break;
            }
            // Replies -1 when the manager cannot create a player; lastPlayerId then stays the
            // same. After two successful creations, the next success replies 3.
            case "createPlayer": {
                if (!checkEngine(result))
                    return;
                String url = call.argument("url");
                BBMediaPlayer player = mediaManager.createMediaPlayer(url);
                if (player == null) {
                    result.success(-1);
                    break;
                }
                // The engine gets its id and the plugin binding before it is stored, so it can
                // open its own messaging before Dart learns the id.
                int playerId = ++lastPlayerId;
                PlayerEngine localEngine = new PlayerEngine(player, playerId);
                localEngine.setupChannel(pluginBinding);
                players.put(lastPlayerId, localEngine);
                result.success(lastPlayerId);
                break;
            }
            // Same flow as createPlayer, but the player is made from a preload load id rather than
            // a URL.
            case "createPlayer2": {
                if (!checkEngine(result))
                    return;
                int loadid = call.argument("loadid");
                BBMediaPlayer player = mediaManager.createMediaPlayer2(loadid);
                if (player == null) {
                    result.success(-1);
                    break;
                }
                int playerId = ++lastPlayerId;
                PlayerEngine localEngine = new PlayerEngine(player, playerId);
                localEngine.setupChannel(pluginBinding);
                players.put(lastPlayerId, localEngine);
                result.success(lastPlayerId);
                break;
            }
            // An unknown player id is ignored inside releasePlayer, and the reply is still 0.
            case "releasePlayer": {
                if (!checkEngine(result))
                    return;
                int playerId = call.argument("playerId");
                releasePlayer(playerId);
                result.success(0);
                break;
            }
            // The arguments are read through Number because Dart integers can arrive as Integer or
            // Long. This case does not check the engine; it replies -1 when either id is unknown,
            // otherwise with bindPlayer's own result.
            case "bindPlayer": {
                int videoPlayerId = ((Number) call.argument("videoPlayerId")).intValue();
                int audioPlayerId = ((Number) call.argument("audioPlayerId")).intValue();
                int startPos = ((Number) call.argument("startPos")).intValue();
                PlayerEngine videoEngine = players.get(videoPlayerId);
                PlayerEngine audioEngine = players.get(audioPlayerId);
                if (videoEngine == null || audioEngine == null) {
                    result.success(-1);
                    break;
                }
                result.success(videoEngine.bindPlayer(audioEngine.getPlayer(), audioPlayerId, startPos));
                break;
            }
            // Also requires the audio engine to hold a player, since that player is passed to the
            // video engine.
            case "unbindPlayer": {
                int videoPlayerId = ((Number) call.argument("videoPlayerId")).intValue();
                int audioPlayerId = ((Number) call.argument("audioPlayerId")).intValue();

                PlayerEngine videoEngine = players.get(videoPlayerId);
                PlayerEngine audioEngine = players.get(audioPlayerId);
                if (videoEngine == null || audioEngine == null || audioEngine.getPlayer() == null) {
                    result.success(-1);
                    break;
                }
                videoEngine.unbindPlayer(audioEngine.getPlayer(), audioPlayerId);
                result.success(0);
                break;
            }
            // Replies -1 for an unknown video id, otherwise 0 after the engine drops all its
            // bindings.
            case "unbindAllPlayer": {
                int videoPlayerId = ((Number) call.argument("videoPlayerId")).intValue();
                PlayerEngine videoEngine = players.get(videoPlayerId);
                if (videoEngine == null) {
                    result.success(-1);
                    break;
                }
                videoEngine.unbindAllPlayers();
                result.success(0);
                break;
            }
            // Replies null for an unknown id, otherwise a JSON string; with bound ids 2 and 3 the
            // reply is {"playerIds":[2,3]}.
            case "getBindPlayerId": {
                int videoPlayerId = call.argument("videoPlayerId");
                PlayerEngine videoEngine = players.get(videoPlayerId);
                if (videoEngine == null) {
                    result.success(null);
                    break;
                }
                JSONArray array = new JSONArray();
                for (int playerId : videoEngine.getBoundPlayerIds()) {
                    array.put(playerId);
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("playerIds", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                result.success(object.toString());
                break;
            }
            // The view lookup comes before the player lookup, and the reply is 0 even when either
            // is missing.
            case "removeNativeView": {
                if (!checkEngine(result))
                    return;
                final int playerId = call.argument("playerId");
                final int viewId = call.argument("viewId");
                removeView(viewId, playerId);
                result.success(0);
                break;
            }
            // The reply is 0 whether or not the view and player were found; failures only show in
            // the log.
            case "setupNativeView": {
                if (!checkEngine(result))
                    return;
                final int playerId = call.argument("playerId");
                final int viewId = call.argument("viewId");
                final int mode = call.argument("mode");
                setupView(viewId, playerId, mode);
                result.success(0);
                break;
            }
            case "setNativeRenderMode": {
                if (!checkEngine(result))
                    return;
                final int playerId = call.argument("playerId");
                final int mode = call.argument("mode");
                setRenderMode(playerId, mode);
                result.success(0);
                break;
            }
            case "setLogFile": {
                if (!checkEngine(result))
                    return;
                String filepath = call.argument("filepath");
                mediaManager.setLogFile(filepath);
                result.success(null);
                break;
            }
            case "setLogLevel":{
                if (!checkEngine(result))
                    return;
                int level = call.argument("level");
                mediaManager.setLogLevel(level);
                result.success(null);
                break;
            }
            case "getSdkVersion":{
                if (!checkEngine(result))
                    return;
                result.success(mediaManager.getSdkVersion());
                break;
            }
            case "setLocalCacheFolderPath":{
                if (!checkEngine(result))
                    return;
                String filepath = call.argument("filepath");
                mediaManager.setLocalCacheFolderPath(filepath);
                result.success(null);
                break;
            }
            // Manager results in this group are passed to Dart unchanged, whatever their type.
            case "getLocalCacheSize":{
                if (!checkEngine(result))
                    return;
                result.success(mediaManager.getLocalCacheSize());
                break;
            }
            case "setLocalCacheMaxSize":{
                if (!checkEngine(result))
                    return;
                int size = call.argument("size");
                result.success(mediaManager.setLocalCacheMaxSize(size));
                break;
            }
            case "setLocalCacheMaxDate":{
                if (!checkEngine(result))
                    return;
                int date = call.argument("date");
                result.success(mediaManager.setLocalCacheMaxDate(date));
                break;
            }
            case "clearLocalCache":{
                if (!checkEngine(result))
                    return;
                result.success(mediaManager.clearLocalCache());
                break;
            }
            case "setMaxPreloadItems":{
                if (!checkEngine(result))
                    return;
                int items = call.argument("items");
                result.success(mediaManager.setMaxPreloadItems(items));
                break;
            }
            case "setPreloadTimeSec":{
                if (!checkEngine(result))
                    return;
                int preloadTime = call.argument("timems");
                result.success(mediaManager.setPreloadTimeSec(preloadTime));
                break;
            }
            case "addPreloadFiles":{
                if (!checkEngine(result))
                    return;
                String preloadUrl = call.argument("url");
                result.success(mediaManager.addPreloadFiles(preloadUrl, 0));
                break;
            }
            case "removePreload":{
                if (!checkEngine(result))
                    return;
                int loadid = call.argument("loadid");
                result.success(mediaManager.removePreload(loadid));
                break;
            }
            case "clearAllPreload":{
                if (!checkEngine(result))
                    return;
                result.success(mediaManager.clearAllPreload());
                break;
            }
            case "pauseAllPreload":{
                if (!checkEngine(result))
                    return;
                result.success(mediaManager.pauseAllPreload());
                break;
            }
            case "startAllPreload":{
                if (!checkEngine(result))
                    return;
                result.success(mediaManager.startAllPreload());
                break;
            }
            // The percentage is clamped to 0–100 and then scaled to the stream's maximum, with
            // truncation. With 50 and a maximum of 15, 15 × 0.5 = 7.5 becomes index 7.
            case "setSystemVolume":{
                ensureAudioManager();
                int volume = call.argument("volume");
                if (volume < 0) volume = 0;
                if(volume > 100) volume = 100;
                int streamType = AudioManager.STREAM_MUSIC;
                int streamMaxNumber = this.audioManager.getStreamMaxVolume(streamType);
                volume = (int) (streamMaxNumber * (volume / 100.0f));
                this.audioManager.setStreamVolume(streamType, volume, volumeFlags);
                result.success(null);
                break;
            }
            case "getSystemVolume":{
                // Replies with a 0–1 ratio, while setSystemVolume takes 0–100, so Dart must scale
                // between the two.
                result.success(getVolumeRatio());
                break;
            }
            case "setEnableSpeakerphone":{
                if (!checkEngine(result))
                    return;
                boolean speakerOn = call.argument("seapkerOn");
                result.success(mediaManager.setEnableSpeakerphone(speakerOn));
                break;
            }
            case "setParameters":{
                if (!checkEngine(result))
                    return;
                String param = call.argument("param");
                result.success(mediaManager.setParameters(param));
                break;
            }
            // The Double is converted to float through its string form. Values above 1 become 1,
            // and -1 is kept, which hands brightness back to the system setting. Any other
            // negative value becomes 0.01, so -0.5 gives 0.01. A null argument leaves the window
            // unchanged.
            case "setBrightness":{
                Double brightness = call.argument("brightness");
                if (brightness != null) {
                    Activity activity = activityBinding.getActivity();
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.screenBrightness = Float.parseFloat(String.valueOf(brightness));
                    if (lp.screenBrightness > 1) lp.screenBrightness = 1f;
                    if (lp.screenBrightness != -1 && lp.screenBrightness < 0)
                        lp.screenBrightness = (float) 0.01;
                    window.setAttributes(lp);
                }
                result.success(null);
                break;
            }
            // Replies with the window's own override, which is -1 when no override is set rather
            // than the system brightness.
            case "getBrightness":{
                result.success(activityBinding.getActivity().getWindow().getAttributes().screenBrightness);
                break;
            }
            // Neither focus case checks the engine; they only use the audio manager and always
            // reply null.
            case "abandonAudioFocus": {
                abandonAudioFocus();
                result.success(null);
                break;
            }

            case "requestAudioFocus": {
                requestAudioFocus();
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }
    /**
     * Exceptions are caught and only printed, for example when the receiver was never registered
     * on this activity.
     */
    public void unregisterVolumeReceiver() {
        try {
            activityBinding.getActivity().unregisterReceiver(volumeReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * All three loss kinds, including the one that allows ducking, pause playback; gain resumes
     * it. Each action is posted to the main thread so the players map is only touched there, as
     * with method calls.
     */
    AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {

                    // Called on the listener to notify if the audio focus for this listener has been changed.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // The audio focus loss is permanent.
                        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                pauseForFocusLoss();
                            }
                        });
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        // The audio focus is lost temporarily.
                        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                pauseForFocusLoss();
                            }
                        });
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        // The audio focus is lost temporarily, ducking is allowed.
                        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                pauseForFocusLoss();
                            }
                        });

                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        // The audio focus has been gained.
                        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                resumeAfterFocusGain();
                            }
                        });
                    }
                }
            };

    // The players that a focus loss paused, to be resumed on the next gain.
    private final ArrayList<Integer> focusPausedIds = new ArrayList<>();

    // Invoked on the main thread when the audio focus is lost.
    void pauseForFocusLoss() {
        // Only players in the playing state whose pause returns 0 are recorded, so a player the
        // user had already paused is not resumed on the next gain.
        for (Integer playerId : players.keySet()) {
            BBMediaPlayer player = players.get(playerId).player;
            if (player != null && player.getState() == Constants.PLAYER_STATE_PLAYING && player.pause() == 0) {
                focusPausedIds.add(playerId);
            }
        }
    }

    // Invoked on the main thread when the audio focus is gained: resumes the players that the
    // loss paused and that are still paused.
    void resumeAfterFocusGain() {
        // Only ids still in the map and still paused are resumed. A player released or restarted
        // in the meantime is skipped.
        for (Integer playerId : focusPausedIds) {
            PlayerEngine engine = players.get(playerId);
            if (engine != null && engine.player != null && engine.player.getState() == Constants.PLAYER_STATE_PAUSE) {
                engine.player.resume();
            }
        }
        // The list is cleared after each gain, so a later gain with no loss in between resumes
        // nothing.
        focusPausedIds.clear();
    }
}
