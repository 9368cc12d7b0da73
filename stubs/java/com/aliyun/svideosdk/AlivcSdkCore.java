// Stand-in for the Aliyun short-video SDK (no registry serves it): its entry point. register is the
// SDK's licence check; the stand-in can verify no licence, so it always refuses, and what the SDK
// refuses without a licence (the editor's init, compose) answers LICENSE_ERROR. The log settings
// are kept; setLogPath opens the log file and the SDK's messages are appended to it.
package com.aliyun.svideosdk;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class AlivcSdkCore {
    /** What the SDK answers for work it refuses without a valid licence. */
    public static final int LICENSE_ERROR = -10001;

    public enum AlivcLogLevel {
        AlivcLogVerbose, AlivcLogInfo, AlivcLogError
    }

    public enum AlivcDebugLoggerLevel {
        AlivcDLClose, AlivcDLAll
    }

    private static volatile AlivcLogLevel logLevel = AlivcLogLevel.AlivcLogError;
    private static volatile AlivcDebugLoggerLevel debugLoggerLevel = AlivcDebugLoggerLevel.AlivcDLClose;
    private static volatile String logPath;

    /** The licence check: no licence can be verified here, so the SDK stays unregistered. */
    public static boolean register(Context context) {
        log(AlivcLogLevel.AlivcLogError, "register: no valid licence, SDK not registered");
        return false;
    }

    public static void setLogLevel(AlivcLogLevel level) {
        logLevel = level;
    }

    public static void setDebugLoggerLevel(AlivcDebugLoggerLevel level) {
        debugLoggerLevel = level;
    }

    public static void setLogPath(String path) {
        logPath = path;
        log(AlivcLogLevel.AlivcLogInfo, "log opened");
    }

    /** Logs a message of the SDK at level, to the log file too when one is set and the debug logger is on. */
    public static synchronized void log(AlivcLogLevel level, String message) {
        if (level.ordinal() < logLevel.ordinal()) {
            return;
        }
        Log.println(level == AlivcLogLevel.AlivcLogError ? Log.ERROR : Log.INFO, "AliSVideo", message);
        if (logPath != null && debugLoggerLevel == AlivcDebugLoggerLevel.AlivcDLAll) {
            try (FileWriter writer = new FileWriter(logPath, true)) {
                writer.write(level + " " + message + "\n");
            } catch (IOException e) {
                Log.w("AliSVideo", "cannot write log " + logPath, e);
            }
        }
    }
}
