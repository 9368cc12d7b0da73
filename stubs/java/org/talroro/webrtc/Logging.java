// Stand-in for the maker's renderer library (org.talroro.webrtc, served by no registry): its log,
// written to Android's log.
package org.talroro.webrtc;

import android.util.Log;

public class Logging {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
