/*
 * Keeps one shared instance that answers build questions: whether the running app is debuggable,
 * read from the application's flags, and how each GUI element is shown.
 */
package com.lanvino.common.controller;

import android.content.pm.ApplicationInfo;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;

/**
 * How this build of the client is configured.
 */
public class ClientConfig {

    private static final ClientConfig sInstance = new ClientConfig();

    public static ClientConfig get() {
        return sInstance;
    }

    public boolean isDebugMode() {
        // Masking with FLAG_DEBUGGABLE and comparing with zero tests that single bit and ignores
        // every other flag set alongside it.
        return (BriaGraph.INSTANCE.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * This brand hides no element.
     */
    public EGuiVisibility getGuiVisibility(EGuiElement element) {
        return EGuiVisibility.Visible;
    }
}
