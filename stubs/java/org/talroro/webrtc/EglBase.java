// Stand-in for the maker's renderer library (org.talroro.webrtc): an EGL holder. No EGL exists
// here; it hands out a plain context object, shared with the parent it was made from.
package org.talroro.webrtc;

public class EglBase {
    public static final int[] CONFIG_PLAIN = new int[0];

    public static class Context {
        private final Context parent;

        Context(Context parent) {
            this.parent = parent;
        }

        public Context getParent() {
            return parent;
        }
    }

    private Context context;

    private EglBase(Context sharedContext) {
        context = new Context(sharedContext);
    }

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase(sharedContext);
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
