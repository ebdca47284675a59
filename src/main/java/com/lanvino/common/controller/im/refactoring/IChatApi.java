/*
 * Declares the chat operations that the IM controller exposes through getChatApi. These cover
 * observer registration; sending text, images and files to conversations, chat rooms or
 * participant sets; accepting or rejecting incoming transfers; typing state; group and
 * collaboration chat setup; and XMPP account lookup.
 */
package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.SendMessageResult;
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomApi;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.counterpath.sdk.XmppAccount;

import io.reactivex.Single;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IChatApi {
    void destroy();

    void attachObserver(IChatApiObserver pObserver);

    ChatRoomApi getChatRoomApi();

    void detachObserver(IChatApiObserver pObserver);

    boolean isActive(long pConversationId);

    /**
     * Three send overloads return a SendMessageResult and pick the target by conversation, chat
     * room or conversation id; the participant-set overload further down returns nothing.
     */
    SendMessageResult sendMessage(ImConversationData pConversation, String pMessage);

    SendMessageResult sendMessage(ChatRoom pChatRoom, String pMessage);

    SendMessageResult sendMessage(long pConversationId, String pMessage);

    void sendMessage(ParticipantsSet participants, String text, int type, String extra);

    /**
     * Sending images to a JID returns nothing. The conversation-id overload returns a boxed
     * Boolean, unlike the primitive boolean from sendFiles.
     */
    void sendImages(@NotNull String[] pathsToImages, @NotNull String jidToSendTo);

    boolean sendFiles(@NotNull String[] pathsToFiles, long conversationId);

    Boolean sendImages(@NotNull String[] pathsToImages, long conversationId);

    boolean isParticipantActive(ImConversationData conversation, Participant participant);

    boolean isTyping(ImConversationData conversation);

    void initSMSConversation(ParticipantsSet participants);

    boolean isGroupChatCapable(String username);

    void leaveGroupChat(String remoteKey);

    void incomingFileIsImage(@Nullable InstantMessageData imData);

    void incomingFileIsNotImage(@Nullable InstantMessageData imData);

    void rejectMessage(@Nullable InstantMessageData imData);

    void acceptMessage(@Nullable InstantMessageData imData);

    void setComposingMessage(long convId, boolean isComposing);

    /**
     * The result arrives asynchronously as a Single of Long rather than as a direct return.
     */
    Single<Long> initCollabChat(String agent, String remoteKey, Account account);

    boolean initImConversation(ParticipantsSet participants);

    void updateRoomList();

    void addParticipants(ImConversationData conversation, ParticipantsSet participants);

    void retryTransfer(InstantMessageData msgData);

    boolean isServiceAvailable(String service);

    XmppAccount getXmppAccount(Account account);

}
