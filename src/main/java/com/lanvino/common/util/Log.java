/*
 * Each level method forwards to the android.util.Log method of the same level, passing the message
 * through String.valueOf so that a null message is logged as the text null; getCallerStackStr
 * turns the current call stack into text.
 */
package com.lanvino.common.util;

/**
 * The app's log, written to android.util.Log.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable t) {
        android.util.Log.d(tag, String.valueOf(msg), t);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, String.valueOf(msg), t);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, String.valueOf(msg), t);
    }

    /**
     * The calling thread's stack, at most depth frames above the caller, one per line.
     */
    public static String getCallerStackStr(int depth) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder();
        // Frame 0 is this method, so the output starts at its caller: depth 2 gives the caller and
        // the method that called it, each on its own line, and depth 0 or less gives an empty
        // string.
        for (int i = 1; i < stack.length && i <= depth; i++) {
            sb.append(stack[i]).append('\n');
        }
        return sb.toString();
    }
}
