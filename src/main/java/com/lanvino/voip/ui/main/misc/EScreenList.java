package com.lanvino.voip.ui.main.misc;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.login.authentication.FingerprintAuthenticationScreen;
import com.lanvino.voip.ui.main.im.ConversationListScreen;

/**
 * The main activity's screens. A screen of a part of the app that this build does not hold has
 * no class: going to it logs the request and stays.
 */
public enum EScreenList implements IScreenEnum {
    ACCOUNT_SELECT(null),
    BUDDY_DISPLAY(null),
    BUDDY_PICKER(null),
    CANNED_IM(null),
    CHAT_ROOM_CONF_SCREEN(null),
    CHAT_ROOM_DETAILS_SCREEN(null),
    CHAT_ROOM_MEMBERS_SCREEN(null),
    CONTACT_DISPLAY(null),
    CONTACT_EDIT(null),
    CONTACT_PICKER(null),
    CONVERSATION(null),
    CONVERSATION_LIST((Class) ConversationListScreen.class),
    FILE_PICKER(null),
    FINGERPRINT_AUTHENTICATION(FingerprintAuthenticationScreen.class),
    GALLERY(null),
    JOIN_CHAT_ROOM_SCREEN(null),
    PHONE_ACTION_SELECT(null),
    PRESENCE_CHANGE(null),
    SMS_PICKER(null),
    XMPP_BUDDY_ADD(null);

    /** where the main activity opens */
    public static final EScreenList ROOT = CONVERSATION_LIST;

    private final Class<? extends AbstractScreen<?>> mScreenClass;

    EScreenList(Class<? extends AbstractScreen<?>> screenClass) {
        mScreenClass = screenClass;
    }

    @Override
    public Class<? extends AbstractScreen<?>> getScreenClass() {
        return mScreenClass;
    }
}
