package com.lanvino.common.controller.settings.branding;

/**
 * A stored provisioning profile.
 */
public class ProfileInfo {
    /**
     * Stored in settings lists as JSON, keyed by this field's name.
     */
    public String username;
}
