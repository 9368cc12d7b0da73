// Stand-in for the VOD upload SDK: the video's catalogue details sent with an upload (the app sets none).
package com.alibaba.sdk.android.vod.upload.model;

public class VodInfo {
}
