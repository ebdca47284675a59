/*
 * Maps each screen the main activity can show to the class that implements it, and returns that
 * class through getScreenClass for IScreenEnum. Screens navigate by enum value, such as
 * goTo(EScreenList.CONVERSATION), never by class. ROOT names the list the activity opens on.
 */
package com.lanvino.voip.ui.main.misc;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.login.authentication.FingerprintAuthenticationScreen;
import com.lanvino.voip.ui.main.calllog.refactoring.CallLogDetailsScreen;
import com.lanvino.voip.ui.main.calllog.refactoring.CallLogListScreen;
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.ContactEditScreen;
import com.lanvino.voip.ui.main.im.chatroom.add.ChatRoomConfScreen;
import com.lanvino.voip.ui.main.im.chatroom.details.ChatRoomDetailsScreen;
import com.lanvino.voip.ui.main.im.chatroom.edit.ChatRoomEditScreen;
import com.lanvino.voip.ui.main.im.chatroom.join.JoinRoomScreen;
import com.lanvino.voip.ui.main.im.chatroom.members.ChatRoomMembersScreen;
import com.lanvino.voip.ui.main.im.chatroom.notifications.ChatRoomNotificationsSettingsScreen;
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen;
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen;
import com.lanvino.voip.ui.shared.pickers.FilePickerScreen;
import com.lanvino.voip.ui.shared.pickers.GalleryScreen;
import com.lanvino.voip.ui.main.im.CannedImScreen;
import com.lanvino.voip.ui.shared.pickers.ContactPickerScreen;
import com.lanvino.voip.ui.shared.pickers.PhoneActionSelectScreen;
import com.lanvino.voip.ui.main.im.ConvScreen;
import com.lanvino.voip.ui.main.im.ConversationListScreen;
import com.lanvino.voip.ui.main.im.buddy.BuddyDisplayScreen;
import com.lanvino.voip.ui.main.im.buddy.XmppBuddyAddScreen;
import com.lanvino.voip.ui.main.presence.PresenceChangeScreen;

/**
 * The main activity's screens. A screen of a part of the app that this build does not hold has
 * no class: going to it logs the request and stays.
 */
public enum EScreenList implements IScreenEnum {
    /**
     * ACCOUNT_SELECT and SMS_PICKER are the only entries without a class, so any reader of
     * getScreenClass must allow for null.
     */
    ACCOUNT_SELECT(null),
    BUDDY_DISPLAY(BuddyDisplayScreen.class),
    BUDDY_PICKER(BuddyPickerScreen.class),
    /**
     * A raw Class cast lets this class fit the field's generic type. CHAT_ROOM_EDIT_SCREEN,
     * CHAT_ROOM_NOTIFICATIONS_SCREEN, CONVERSATION and CONVERSATION_LIST take the same cast.
     */
    CALL_LOG((Class) CallLogListScreen.class),
    CALL_LOG_DETAILS(CallLogDetailsScreen.class),
    CANNED_IM(CannedImScreen.class),
    CHAT_ROOM_CONF_SCREEN(ChatRoomConfScreen.class),
    CHAT_ROOM_DETAILS_SCREEN(ChatRoomDetailsScreen.class),
    CHAT_ROOM_EDIT_SCREEN((Class) ChatRoomEditScreen.class),
    CHAT_ROOM_MEMBERS_PICKER(ChatRoomMembersPickerScreen.class),
    CHAT_ROOM_MEMBERS_SCREEN(ChatRoomMembersScreen.class),
    CHAT_ROOM_NOTIFICATIONS_SCREEN((Class) ChatRoomNotificationsSettingsScreen.class),
    CONTACT_DISPLAY(ContactDisplayScreen.class),
    CONTACT_EDIT(ContactEditScreen.class),
    CONTACT_PICKER(ContactPickerScreen.class),
    CONVERSATION((Class) ConvScreen.class),
    CONVERSATION_LIST((Class) ConversationListScreen.class),
    FILE_PICKER(FilePickerScreen.class),
    FINGERPRINT_AUTHENTICATION(FingerprintAuthenticationScreen.class),
    GALLERY(GalleryScreen.class),
    JOIN_CHAT_ROOM_SCREEN(JoinRoomScreen.class),
    PHONE_ACTION_SELECT(PhoneActionSelectScreen.class),
    PRESENCE_CHANGE(PresenceChangeScreen.class),
    SMS_PICKER(null),
    XMPP_BUDDY_ADD(XmppBuddyAddScreen.class);

    /** where the main activity opens */
    public static final EScreenList ROOT = CONVERSATION_LIST;

    /**
     * This is fixed per entry when the enum is built, and it may be null.
     */
    private final Class<? extends AbstractScreen<?>> mScreenClass;

    EScreenList(Class<? extends AbstractScreen<?>> screenClass) {
        mScreenClass = screenClass;
    }

    @Override
    public Class<? extends AbstractScreen<?>> getScreenClass() {
        return mScreenClass;
    }
}
