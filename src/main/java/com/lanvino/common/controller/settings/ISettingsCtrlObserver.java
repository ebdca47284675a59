/*
 * Observer type for the settings controller; it adds nothing to ISettingsObserver.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.core.ISettingsObserver;

public interface ISettingsCtrlObserver extends ISettingsObserver {
}
