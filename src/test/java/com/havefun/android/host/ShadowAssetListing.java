// The Android host's part: Robolectric's port of the asset listing names every file below a
// folder by its path under it ("filter/a/config.json"), where Android names each of the folder's
// own entries once ("filter"). This shadow keeps Robolectric's asset manager and lists as Android
// does. robolectric.properties registers it.
package com.havefun.android.host;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(AssetManager.class)
public class ShadowAssetListing extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
        if (names == null) {
            return null;
        }
        TreeSet<String> own = new TreeSet<>();
        for (String name : names) {
            own.add(name.split("/", 2)[0]);
        }
        return own.toArray(new String[0]);
    }
}
