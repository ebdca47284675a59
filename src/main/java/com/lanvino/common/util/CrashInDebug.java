package com.lanvino.common.util;

/**
 * Reports a state that should never happen; this build logs it as an error.
 */
public class CrashInDebug {

    public static void with(String tag, Throwable t) {
        // Logs message and stack trace and returns; nothing is thrown.
        Log.e(tag, "CrashInDebug: " + t.getMessage(), t);
    }

    public static void with(String tag, String message) {
        Log.e(tag, "CrashInDebug: " + message);
    }
}
