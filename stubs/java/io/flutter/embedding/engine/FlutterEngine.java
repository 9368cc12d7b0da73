// Stand-in for Flutter's embedding, the host's part: an engine with its messenger, its plugins and
// its view registry. No Dart code runs; a caller standing for the Dart side drives the messenger.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        platformViewsController = new PlatformViewsController(app);
        plugins = new PluginRegistry(app, this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches every plugin and disposes every view. */
    public void destroy() {
        plugins.detachFromActivity();
        platformViewsController.disposeAll();
        platformViewsController.detach();
        plugins.removeAll();
    }
}
