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

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.talvelin.starify_video.StarifyVideoPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin starify_video, com.talvelin.starify_video.StarifyVideoPlugin", e);
    }
  }
}
