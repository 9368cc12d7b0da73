// Stand-in for the Aliyun short-video SDK: the importer. It keeps the clips and video parameters it
// is given and writes them as JSON to a new project file under the app's files
// (svideo_projects/<n>/config.json), which the stand-in editor reads.
package com.aliyun.svideosdk.importer.impl;

import android.content.Context;

import com.aliyun.svideosdk.AlivcSdkCore;
import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoParam;
import com.aliyun.svideosdk.importer.AliyunIImport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Each getImportInstance call builds a separate importer. updateAllClips replaces the kept clips,
 * and generateProjectConfigure serializes whatever is held at that moment, so it must come after
 * the setters. A failed folder, JSON or write step is logged and answered as null, and after
 * release a new project holds no clips.
 */
public class AliyunImportCreator {
    public static AliyunIImport getImportInstance(Context context) {
        return new Importer(context.getApplicationContext());
    }

    private static class Importer implements AliyunIImport {
        private final Context context;
        private AliyunVideoParam videoParam;
        private final List<AliyunClip> clips = new ArrayList<>();

        Importer(Context context) {
            this.context = context;
        }

        @Override
        public void setVideoParam(AliyunVideoParam param) {
            videoParam = param;
        }

        @Override
        public void updateAllClips(List<AliyunClip> clips) {
            this.clips.clear();
            this.clips.addAll(clips);
        }

        @Override
        public String generateProjectConfigure() {
            File dir = new File(context.getFilesDir(), "svideo_projects/" + UUID.randomUUID());
            File file = new File(dir, "config.json");
            try {
                JSONArray array = new JSONArray();
                for (AliyunClip clip : clips) {
                    array.put(clip.toJson());
                }
                JSONObject json = new JSONObject().put("videoParam", videoParam == null ? null : videoParam.toJson())
                        .put("clips", array);
                if (!dir.mkdirs()) {
                    throw new IOException("cannot make " + dir);
                }
                Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
                return file.getAbsolutePath();
            } catch (IOException | JSONException e) {
                AlivcSdkCore.log(AlivcSdkCore.AlivcLogLevel.AlivcLogError, "cannot write project " + file + ": " + e);
                return null;
            }
        }

        @Override
        public void release() {
            clips.clear();
            videoParam = null;
        }
    }
}
