package com.lanvino.common.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Marks a crash on disk before the default handler ends the process, so the next start can tell.
 */
public class CpcExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static File sMarker;
    private final Thread.UncaughtExceptionHandler mDefault;

    private CpcExceptionHandler(Thread.UncaughtExceptionHandler aDefault) {
        mDefault = aDefault;
    }

    public static void install(Context context) {
        // Set on every call, even when the handler is already installed.
        sMarker = new File(context.getFilesDir(), "crashed");
        // Keeps a second install from wrapping this handler around itself.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CpcExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new CpcExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
        }
    }

    static boolean isInstalled() {
        return sMarker != null;
    }

    /**
     * True once after a run that crashed.
     */
    public static boolean checkIfCrashed() {
        // delete() is true only when the marker existed, so a second call returns false.
        return sMarker != null && sMarker.delete();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // Write failures are ignored so the previous handler still runs; the crash then goes
            // unmarked.
            sMarker.createNewFile();
        } catch (IOException ignored) {
        }
        if (mDefault != null) {
            mDefault.uncaughtException(t, e);
        }
    }
}
