// Stand-in for Unity's player lifecycle listener (the Unity engine is not available here).
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
