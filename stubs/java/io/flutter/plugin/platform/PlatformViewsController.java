// Stand-in for Flutter's embedding, the host's part: the engine's view registry. It creates a
// registered view by type, id and creation arguments as the Dart side asks, puts the view in the
// attached activity's Flutter view, and disposes it.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private Activity activity;
    private ViewGroup flutterView;

    public PlatformViewsController(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /**
     * This stub takes only the activity and its view group, where Flutter's attach takes a
     * context, texture registry and Dart executor.
     */
    public void attach(Activity activity, ViewGroup flutterView) {
        this.activity = activity;
        this.flutterView = flutterView;
    }

    public void detach() {
        activity = null;
        flutterView = null;
    }

    /**
     * Views are made here only by direct calls with unencoded arguments, where Flutter's
     * controller makes them on platform-view messages from the Dart side and decodes the arguments
     * with the factory's codec.
     */
    public PlatformView createView(String viewType, int viewId, Object creationArgs) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("no view factory registered for " + viewType);
        }
        if (views.containsKey(viewId)) {
            throw new IllegalStateException("view id " + viewId + " is in use");
        }
        PlatformView view = factory.create(activity != null ? activity : context, viewId, creationArgs);
        views.put(viewId, view);
        View androidView = view.getView();
        if (flutterView != null && androidView != null) {
            flutterView.addView(androidView);
            view.onFlutterViewAttached(flutterView);
        }
        return view;
    }

    public PlatformView getView(int viewId) {
        return views.get(viewId);
    }

    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view == null) {
            return;
        }
        View androidView = view.getView();
        if (androidView != null && androidView.getParent() instanceof ViewGroup) {
            ((ViewGroup) androidView.getParent()).removeView(androidView);
            view.onFlutterViewDetached();
        }
        view.dispose();
    }

    public void disposeAll() {
        for (Integer id : views.keySet().toArray(new Integer[0])) {
            disposeView(id);
        }
    }
}
