package com.lanvino.common.ui;

import android.os.Looper;

public class CreateDialogThreadCheck {

    /**
     * Dialogs are made on the main thread only.
     */
    public static void check() {
        // Compares loopers, so a background thread that has its own Looper still fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A dialog must be created on the main thread");
        }
    }
}
