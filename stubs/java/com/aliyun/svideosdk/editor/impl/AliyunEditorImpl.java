// Stand-in for the Aliyun short-video SDK: the editor. It reads the clips and video parameters of
// its project file and keeps clips, filter, music tracks and the play position; saveEffectToLocal
// writes them back. Its init needs the SDK's licence, which the stand-in never grants (see
// AlivcSdkCore): init answers LICENSE_ERROR, so nothing renders and the player never starts.
package com.aliyun.svideosdk.editor.impl;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import com.aliyun.svideosdk.AlivcSdkCore;
import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode;
import com.aliyun.svideosdk.common.struct.effect.TrackAudioStream;
import com.aliyun.svideosdk.common.struct.effect.TrackEffectFilter;
import com.aliyun.svideosdk.editor.AliyunIEditor;
import com.aliyun.svideosdk.editor.EditorCallBack;
import com.aliyun.svideosdk.editor.EffectType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class AliyunEditorImpl implements AliyunIEditor, AliyunIEditor.PasterManager,
        AliyunIEditor.SourcePartManager, AliyunIEditor.PlayerController {
    static final int ERROR_INVALID_ARGUMENT = -1;

    private final File project;
    private final EditorCallBack callBack;
    private JSONObject videoParam;
    private List<AliyunClip> clips = new ArrayList<>();
    private List<AliyunClip> pendingClips;
    private TrackEffectFilter filter;
    private final Map<Integer, TrackAudioStream> musics = new LinkedHashMap<>();
    private int nextMusicId = 1;
    private long positionUs;
    private int displayWidth;
    private int displayHeight;
    private boolean audioSilence;
    private VideoDisplayMode displayMode;
    private int fillColor;

    AliyunEditorImpl(Uri projectUri, EditorCallBack callBack) {
        this.project = new File(projectUri.getPath());
        this.callBack = callBack;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(project.toPath()), StandardCharsets.UTF_8));
            videoParam = json.optJSONObject("videoParam");
            JSONArray array = json.getJSONArray("clips");
            for (int i = 0; i < array.length(); i++) {
                clips.add(AliyunClip.fromJson(array.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            AlivcSdkCore.log(AlivcSdkCore.AlivcLogLevel.AlivcLogError, "cannot read project " + project + ": " + e);
        }
    }

    @Override
    public int init(SurfaceView surfaceView, Context context, int width, int height) {
        displayWidth = width;
        displayHeight = height;
        AlivcSdkCore.log(AlivcSdkCore.AlivcLogLevel.AlivcLogError, "editor init: no valid licence");
        callBack.onError(AlivcSdkCore.LICENSE_ERROR);
        return AlivcSdkCore.LICENSE_ERROR;
    }

    @Override
    public PasterManager getPasterManager() {
        return this;
    }

    @Override
    public SourcePartManager getSourcePartManager() {
        return this;
    }

    @Override
    public PlayerController getPlayerController() {
        return this;
    }

    @Override
    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    @Override
    public void updateAllClips(List<AliyunClip> clips) {
        pendingClips = new ArrayList<>(clips);
    }

    @Override
    public int applySourceChange() {
        if (pendingClips != null) {
            clips = pendingClips;
            pendingClips = null;
        }
        positionUs = Math.min(positionUs, durationUs());
        return 0;
    }

    /** The timeline's length: each clip's duration less its overlap with the one before it. */
    private long durationUs() {
        long ms = 0;
        for (int i = 0; i < clips.size(); i++) {
            AliyunClip clip = clips.get(i);
            ms += clip.getDuration();
            if (i > 0 && clip.getTransition() != null) {
                ms -= clip.getTransition().overlapDuration / 1000;
            }
        }
        return ms * 1000;
    }

    @Override
    public void setAudioSilence(boolean silence) {
        audioSilence = silence;
    }

    @Override
    public void setDisplayMode(VideoDisplayMode mode) {
        displayMode = mode;
    }

    @Override
    public void setFillBackgroundColor(int color) {
        fillColor = color;
    }

    /** A filter is a folder holding a config.json; another source is refused. */
    @Override
    public int applyFilter(TrackEffectFilter filter) {
        if (filter == null || filter.getSource() == null
                || !new File(filter.getSource().getPath(), "config.json").isFile()) {
            return ERROR_INVALID_ARGUMENT;
        }
        this.filter = filter;
        return 0;
    }

    @Override
    public int removeFilter() {
        filter = null;
        return 0;
    }

    @Override
    public int applyMusic(TrackAudioStream stream) {
        int id = nextMusicId++;
        musics.put(id, stream);
        return id;
    }

    @Override
    public int applyMusicMixWeight(int musicId, int weight) {
        TrackAudioStream stream = musics.get(musicId);
        if (stream == null) {
            return ERROR_INVALID_ARGUMENT;
        }
        stream.setMixWeight(weight);
        return 0;
    }

    @Override
    public void resetEffect(EffectType type) {
        if (type == EffectType.EFFECT_TYPE_MIX) {
            musics.clear();
        }
        // This editor holds no MV, so EFFECT_TYPE_MV_AUDIO has no audio to clear.
    }

    @Override
    public String saveEffectToLocal() {
        try {
            JSONArray clipArray = new JSONArray();
            for (AliyunClip clip : clips) {
                clipArray.put(clip.toJson());
            }
            JSONArray musicArray = new JSONArray();
            for (TrackAudioStream stream : musics.values()) {
                musicArray.put(stream.toJson());
            }
            JSONObject json = new JSONObject().put("videoParam", videoParam).put("clips", clipArray)
                    .put("filter", filter == null ? null : filter.toJson()).put("musics", musicArray)
                    .put("audioSilence", audioSilence).put("displayMode", String.valueOf(displayMode))
                    .put("fillColor", fillColor).put("displayWidth", displayWidth).put("displayHeight", displayHeight);
            Files.write(project.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            return project.getAbsolutePath();
        } catch (IOException | JSONException e) {
            AlivcSdkCore.log(AlivcSdkCore.AlivcLogLevel.AlivcLogError, "cannot save project " + project + ": " + e);
            return null;
        }
    }

    @Override
    public int seek(long timeUs) {
        positionUs = Math.max(0, Math.min(timeUs, durationUs()));
        return 0;
    }

    @Override
    public int seek(long time, TimeUnit unit) {
        return seek(unit.toMicros(time));
    }

    /** The player starts only after a licensed init, which this editor never had. */
    @Override
    public int play() {
        return AlivcSdkCore.LICENSE_ERROR;
    }

    @Override
    public int resume() {
        return AlivcSdkCore.LICENSE_ERROR;
    }

    @Override
    public int replay() {
        return AlivcSdkCore.LICENSE_ERROR;
    }

    @Override
    public int pause() {
        return 0;
    }

    @Override
    public int stop() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public long getCurrentPlayPosition() {
        return positionUs / 1000;
    }

    @Override
    public void onDestroy() {
        clips.clear();
        musics.clear();
        filter = null;
    }
}
