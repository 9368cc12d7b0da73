package com.arthenica.mobileffmpeg;

/**
 * <p>Callback function for FFmpeg logs.
 *
 */
@FunctionalInterface
public interface c {
    /**
     * Called once per log message; functional, so a lambda can implement it.
     */
    void a(final LogMessage logMessage);
}
