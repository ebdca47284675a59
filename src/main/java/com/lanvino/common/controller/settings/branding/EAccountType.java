package com.lanvino.common.controller.settings.branding;

/**
 * PresenceCtrl publishes presence on Xmpp accounts only.
 */
public enum EAccountType {
    Sip,
    Xmpp,
    SmsApi
}
