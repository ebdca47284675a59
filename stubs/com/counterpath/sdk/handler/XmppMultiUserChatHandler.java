// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppMultiUserChat;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

/** Multi-user chat callbacks, made on the SDK thread; attach with XmppApiMultiUserChat.addHandler. */
public interface XmppMultiUserChatHandler {
    default void onMultiUserChatNewMessage(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatNewMessageEvent event) {
    }

    default void onParticipantChatStateReceived(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantChatStateEvent event) {
    }

    default void onLocalUserLeft(XmppMultiUserChat chat, XmppMultiUserChatEvents.LocalUserLeftEvent event) {
    }

    default void onMultiUserChatInvitationDeclined(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent event) {
    }

    default void onMultiUserChatInvitationReceived(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent event) {
    }

    default void onMultiUserChatReady(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatReadyEvent event) {
    }

    default void onMultiUserChatError(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatErrorEvent event) {
    }

    default void onParticipantSelfUpdated(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent event) {
    }

    default void onMultiUserChatConfigurationRequested(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent event) {
    }

    default void onMultiUserChatRoomStateChanged(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent event) {
    }

    default void onParticipantAdded(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantAddedEvent event) {
    }

    default void onParticipantRemoved(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantRemovedEvent event) {
    }

    default void onParticipantUpdated(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantUpdatedEvent event) {
    }

    default void onSendMessageSuccess(XmppMultiUserChat chat, XmppMultiUserChatEvents.SendMessageSuccessEvent event) {
    }

    default void onSendMessageFailure(XmppMultiUserChat chat, XmppMultiUserChatEvents.SendMessageFailureEvent event) {
    }

    default void onMultiUserChatSubjectChanged(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent event) {
    }

    default void onMultiUserChatListRequested(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatListRequestedEvent event) {
    }

    default void onServiceAvailability(XmppMultiUserChat chat, XmppMultiUserChatEvents.ServiceAvailabilityEvent event) {
    }

    default void onRoomBookmarksReceived(XmppMultiUserChat chat, XmppMultiUserChatEvents.RoomBookmarksReceivedEvent event) {
    }

    default void onRoomListRetrieved(XmppAccount account, XmppMultiUserChatEvents.RoomListRetrievedEvent event) {
    }
}
