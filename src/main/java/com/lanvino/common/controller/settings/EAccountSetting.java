/*
 * Names the per-account settings. Each is paired with a default whose type, String or Boolean, is
 * the type its value takes.
 */
package com.lanvino.common.controller.settings;

/**
 * An account's settings, each with its default value.
 */
public enum EAccountSetting {
    AccountName(""),
    AlwaysOfferVideo(false),
    AuthName(""),
    BwPassword(""),
    BwUserName(""),
    Domain(""),
    Hardwired(false),
    /**
     * IM and presence is on unless an account stores otherwise.
     */
    IsIMPresence(true),
    IsSMS(false),
    Nickname(""),
    Password(""),
    UserName(""),
    VMNumber("");

    private final Object mDefault;

    EAccountSetting(Object aDefault) {
        mDefault = aDefault;
    }

    public Object getDefault() {
        return mDefault;
    }
}
