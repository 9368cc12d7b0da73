// Stand-in for the Unity player (the Unity engine is not available here): it keeps the context and
// lifecycle listener it is built with and the surface each display renders to; it draws nothing.
package com.unity3d.player;

import android.content.Context;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

public class UnityPlayer {
    /** Called once the player has switched a display to its new surface. */
    public interface DisplayChangedCallback {
        void onDisplayChanged(Surface surface);
    }

    private final Context mContext;
    private final IUnityPlayerLifecycleEvents mLifecycleEvents;
    private final Map<Integer, Surface> mDisplays = new HashMap<>();

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        mContext = context;
        mLifecycleEvents = lifecycleEvents;
    }

    /**
     * Adopts surface for display index, or drops the display's surface when it is null, then calls
     * callback.
     */
    public void displayChanged(int index, Surface surface, int width, int height, DisplayChangedCallback callback) {
        synchronized (mDisplays) {
            if (surface == null) {
                mDisplays.remove(index);
            } else {
                mDisplays.put(index, surface);
            }
        }
        if (callback != null) {
            callback.onDisplayChanged(surface);
        }
    }

    /** The surface display index renders to, or null. */
    public Surface getDisplaySurface(int index) {
        synchronized (mDisplays) {
            return mDisplays.get(index);
        }
    }
}
