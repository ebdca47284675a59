package com.lanvino.common.controller.settings.branding;

/**
 * Whether a part of the interface is shown or hidden.
 */
public enum EGuiVisibility {
    Visible,
    Hidden
}
