// Replacement for the VOD upload SDK's client (its service is not reachable here): each added file
// is "uploaded" by copying it, on a worker thread, into a local folder standing for the service,
// files/vod-server/<Bucket>/<FileName> of the app, Bucket and FileName coming from the upload
// address. onUploadStarted comes first (the caller sets auth and address there); then a missing file,
// auth or address fails the upload, an auth whose Expiration has passed ends it with onUploadTokenExpired,
// and otherwise progress follows the bytes copied, then onUploadSucceed.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.util.Base64;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VODUploadClientImpl implements VODUploadClient {
    private final File serverDir;
    private final List<UploadFileInfo> waiting = new ArrayList<>();
    private volatile VODUploadCallback callback;
    private volatile boolean recordProgress;
    private String auth;
    private String address;

    public VODUploadClientImpl(Context context) {
        serverDir = new File(context.getFilesDir(), "vod-server");
    }

    @Override
    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    /** Kept as asked; a copy here always starts from the beginning. */
    @Override
    public void setRecordUploadProgressEnabled(boolean enabled) {
        recordProgress = enabled;
    }

    @Override
    public synchronized void addFile(String filePath, VodInfo vodInfo) {
        waiting.add(new UploadFileInfo(filePath));
    }

    @Override
    public synchronized void start() {
        List<UploadFileInfo> files = new ArrayList<>(waiting);
        waiting.clear();
        VODUploadCallback cb = callback;
        new Thread(() -> {
            for (UploadFileInfo info : files) {
                upload(info, cb);
            }
        }, "vod-upload").start();
    }

    @Override
    public synchronized void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        auth = uploadAuth;
        address = uploadAddress;
    }

    private void upload(UploadFileInfo info, VODUploadCallback cb) {
        synchronized (this) {
            auth = null;
            address = null;
        }
        cb.onUploadStarted(info);
        JSONObject authJson;
        JSONObject addressJson;
        synchronized (this) {
            authJson = decode(auth);
            addressJson = decode(address);
        }
        File source = info.getFilePath() == null ? null : new File(info.getFilePath());
        if (source == null || !source.isFile()) {
            cb.onUploadFailed(info, "FileNotExist", "file not found: " + info.getFilePath());
            return;
        }
        if (authJson == null || addressJson == null) {
            cb.onUploadFailed(info, "InvalidArgument", authJson == null ? "missing upload auth" : "missing upload address");
            return;
        }
        if (expired(authJson.optString("Expiration"))) {
            cb.onUploadTokenExpired();
            return;
        }
        info.setEndpoint(addressJson.optString("Endpoint"));
        info.setBucket(addressJson.optString("Bucket"));
        info.setObject(addressJson.optString("FileName", source.getName()));
        File target = new File(new File(serverDir, info.getBucket()), info.getObject());
        long total = source.length();
        long copied = 0;
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                copied += n;
                cb.onUploadProgress(info, copied, total);
            }
        } catch (IOException e) {
            cb.onUploadFailed(info, "UploadError", e.toString());
            return;
        }
        cb.onUploadSucceed(info);
    }

    /** Auth and address are Base64 of a JSON object; anything else counts as missing. */
    private static JSONObject decode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** Expiration is UTC, as 2024-01-31T08:00:00Z; none or an unreadable one does not expire. */
    private static boolean expired(String expiration) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(expiration).before(new Date());
        } catch (Exception e) {
            return false;
        }
    }
}
