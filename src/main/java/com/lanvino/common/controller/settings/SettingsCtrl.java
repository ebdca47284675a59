/*
 * Exposes the app Settings as a controller, so callers reach the shared Settings through the
 * controller's events.
 */
package com.lanvino.common.controller.settings;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.settings.core.Settings;

/**
 * The settings controller; its actions are the application's Settings.
 */
public class SettingsCtrl extends RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> {

    public SettingsCtrl(@NonNull Context context) {
        super(context);
    }

    @Override
    public ISettingsCtrlActions getEvents() {
        // Fetched on each call; Settings.get builds a new instance only when it is given a
        // different application context.
        return Settings.get(getContext());
    }
}
