package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

public interface ISettingsObserver {

    /**
     * @param changed the changed keys among those this observer asked for
     */
    void onSettingsChanged(Set<ESetting> changed);

    /**
     * Heard only by observers attached with owner changes asked for.
     */
    void onOwnerChanged();
}
