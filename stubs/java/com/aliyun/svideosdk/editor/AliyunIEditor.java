// Stand-in for the Aliyun short-video SDK: an editor over one project file. Methods answer 0 or an
// error code unless they say otherwise.
package com.aliyun.svideosdk.editor;

import android.content.Context;
import android.view.SurfaceView;

import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode;
import com.aliyun.svideosdk.common.struct.effect.TrackAudioStream;
import com.aliyun.svideosdk.common.struct.effect.TrackEffectFilter;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface AliyunIEditor {
    int init(SurfaceView surfaceView, Context context, int width, int height);

    PasterManager getPasterManager();

    SourcePartManager getSourcePartManager();

    PlayerController getPlayerController();

    int applySourceChange();

    void setAudioSilence(boolean silence);

    void setDisplayMode(VideoDisplayMode mode);

    void setFillBackgroundColor(int color);

    int applyFilter(TrackEffectFilter filter);

    int removeFilter();

    /** Answers the new music's id. */
    int applyMusic(TrackAudioStream stream);

    int applyMusicMixWeight(int musicId, int weight);

    void resetEffect(EffectType type);

    /** Writes the project with its effects and answers the project file's path. */
    String saveEffectToLocal();

    /** Time in microseconds. */
    int seek(long timeUs);

    int seek(long time, TimeUnit unit);

    int play();

    int pause();

    int resume();

    int replay();

    int stop();

    boolean isPlaying();

    boolean isPaused();

    void onDestroy();

    interface PasterManager {
        void setDisplaySize(int width, int height);
    }

    interface SourcePartManager {
        /** Takes effect at the next applySourceChange. */
        void updateAllClips(List<AliyunClip> clips);
    }

    interface PlayerController {
        /** Milliseconds. */
        long getCurrentPlayPosition();
    }
}
