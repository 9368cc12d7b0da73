/*
 * Sends two LogMessages through a lambda LogCallback that prints them, then prints each Level with
 * the number from getValue.
 */
package com.arthenica.mobileffmpeg;

import org.junit.Test;

/** Hands FFmpeg log messages to a log callback, which prints them. */
public class FfmpegLogExample {
    @Test
    public void run() {
        LogCallback callback = message -> System.out.println("[ffmpeg] " + message);
        callback.apply(new LogMessage(1L, Level.AV_LOG_INFO, "Input #0, mov,mp4, from 'clip.mp4':"));
        callback.apply(new LogMessage(1L, Level.AV_LOG_ERROR, "clip.mp4: Invalid data found"));
        // values() follows declaration order, from AV_LOG_QUIET (-8) up to AV_LOG_TRACE (56).
        for (Level level : Level.values()) {
            System.out.println("[ffmpeg] level " + level + " = " + level.getValue());
        }
    }
}
