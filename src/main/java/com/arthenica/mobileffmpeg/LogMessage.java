/*
 * Holds one log message by tying its text and level to the execution id it belongs to. All three
 * fields are set once in the constructor, and toString renders them.
 */
package com.arthenica.mobileffmpeg;

/**
 * <p>FFmpeg log message.
 *
 */
public class LogMessage {
    private final long executionId;
    private final Level level;
    private final String text;

    public LogMessage(final long executionId, final Level level, final String text) {
        this.executionId = executionId;
        this.level = level;
        this.text = text;
    }

    @Override
    public String toString() {
        return "LogMessage{" +
                "executionId=" + executionId +
                ", level=" + level +
                ", text='" + text + '\'' +
                '}';
    }
}
