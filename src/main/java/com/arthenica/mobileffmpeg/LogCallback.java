package com.arthenica.mobileffmpeg;

/**
 * <p>Callback function for FFmpeg logs.
 *
 */
@FunctionalInterface
public interface LogCallback {
    /**
     * Called once per log message; functional, so a lambda can implement it.
     */
    void apply(final LogMessage logMessage);
}
