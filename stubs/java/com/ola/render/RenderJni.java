// Stand-in for the app's frame renderer RenderJni (a native library no registry serves): create
// hands out a context id, render answers the texture to show (the source texture: nothing is drawn
// over it), release frees the context.
package com.ola.render;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RenderJni {
    private static final AtomicLong nextContext = new AtomicLong(1);
    private static final Set<Long> contexts = ConcurrentHashMap.newKeySet();

    public static long create() {
        long id = nextContext.getAndIncrement();
        contexts.add(id);
        return id;
    }

    /** Answers the texture to show: srcTextureID, or -1 for a context that was not created or was released. */
    public static int render(long context, int srcTextureID, int width, int height, long timestamp, boolean export) {
        return contexts.contains(context) ? srcTextureID : -1;
    }

    public static void release(long context) {
        contexts.remove(context);
    }
}
