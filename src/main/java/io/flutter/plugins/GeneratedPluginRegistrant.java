/*
 * Adds the app's five Flutter plugins to the engine's plugin registry in a fixed order. Each
 * construction and add sits in its own try block, so a plugin that throws is logged and skipped
 * while the ones after it still register.
 */
package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with an engine. The Flutter host finds this class by
 * reflection.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  /**
   * Only Exception is caught: an Error thrown by a plugin's constructor or registration ends the
   * whole method and leaves the later plugins unregistered.
   */
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.dalvevex.player.BBPlayerPlugin());
    } catch (Exception e) {
      // The log line names the plugin and its class, and passes the exception on as the log's
      // throwable.
      Log.e(TAG, "Error registering plugin flutter_dalvevex_player, com.dalvevex.player.BBPlayerPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.talvelin.starify_video.StarifyVideoPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin starify_video, com.talvelin.starify_video.StarifyVideoPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.talvelin.flutter_zego_avatar.FlutterZegoAvatarPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flutter_zego_avatar, com.talvelin.flutter_zego_avatar.FlutterZegoAvatarPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.alibaba.security.flutter_aliyun_account_certify.FlutterAliyunAccountCertifyPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flutter_aliyun_account_certify, com.alibaba.security.flutter_aliyun_account_certify.FlutterAliyunAccountCertifyPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.dalvevex.lvb.LvbPlayerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin lvb_player, com.dalvevex.lvb.LvbPlayerPlugin", e);
    }
  }
}
