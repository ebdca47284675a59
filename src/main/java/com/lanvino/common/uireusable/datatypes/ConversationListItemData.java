/*
 * Builds a conversation-list row from one of two sources and keeps a reference to the one it came
 * from. Filling from a stored conversation matches the first participant to a buddy through
 * Controllers for one-to-one chats and asks the IM data for the last message. Filling from a chat
 * room copies the room's details and scans its unread messages for a mention of the logged-in
 * user. Each fill clears the other source, so callers and subclasses tell the kind of row apart by
 * which getter returns non-null.
 */
package com.lanvino.common.uireusable.datatypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.chatroom.LoggedInUserMentionDetector;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;

import java.text.DateFormat;

/**
 * One row of the conversation list: a one-to-one or group conversation, or a chat room, with the
 * names, avatar, presence, last message and unread count that the row shows.
 */
public class ConversationListItemData implements AbstractMultiSelectRecyclerAdapter.Selectable {

    protected final Context mContext;
    /**
     * At most one of these two is non-null: each fill sets its own and nulls the other, and the
     * protected constructor leaves both null.
     */
    protected ImConversationData mImConversationData;
    protected ChatRoom mChatRoom;
    private boolean mContactMatched;

    /** the conversation's or the chat room's id */
    public long id;
    public long modificationTime;
    public String accountId = "";
    public boolean isChatRoom;
    public boolean isMultiUserChat;
    public String firstName = "";
    public String lastName = "";
    /** a group's or a room's name */
    public String mucName = "";
    public String roomDescription = "";
    public String lastMessageText = "";
    /** empty while the conversation holds no message */
    public String lastMessageDate = "";
    public int noOfUnreadMsgs;
    public Bitmap avatar;
    public int statusResId;
    public Participant owner;
    public ChatRoomState state = ChatRoomState.ACTIVE;
    public boolean isPrivate;
    public boolean isUserOwner;
    public boolean isMentioned;
    public String creationDate = "";
    public String joinDate = "";
    /** the initials' colour; -1 for none */
    public int backgroundColor = -1;

    /**
     * Leaves both sources null and every field at its default, for subclasses that fill the row
     * later.
     */
    protected ConversationListItemData(Context context) {
        mContext = context;
    }

    public ConversationListItemData(Context context, ImConversationData conversation) {
        this(context);
        fill(conversation);
    }

    public ConversationListItemData(Context context, ChatRoom chatRoom) {
        this(context);
        fill(chatRoom);
    }

    protected void fill(ImConversationData conversation) {
        mImConversationData = conversation;
        mChatRoom = null;
        // An unsaved conversation can have a null id; it becomes 0 here, and the last-message
        // lookup below is skipped for it.
        id = conversation.getId() == null ? 0 : conversation.getId();
        modificationTime = conversation.getModTime();
        isChatRoom = false;
        isMultiUserChat = conversation.isGroupChat();
        ParticipantsSet participants = new ParticipantsSet(conversation.getParticipants());
        Participant first = participants.getFirst();
        // With no first participant the account stays empty; otherwise the first participant's
        // account becomes the row's account.
        accountId = first == null ? "" : first.getAccount();
        mucName = conversation.getDisplayName();
        // Only a one-to-one conversation with a first participant is matched to a buddy; group
        // chats and unmatched ones take the else branch, which puts the conversation's display
        // name in firstName.
        Buddy buddy = first == null || isMultiUserChat ? null : Controllers.get().buddy.getBuddyByNewKey(first.getKey());
        if (buddy != null) {
            firstName = buddy.getFirstName();
            lastName = buddy.getLastName();
            // A buddy with neither a first nor a last name falls back to its display name, so the
            // name is not left blank.
            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                firstName = buddy.getDisplayName();
            }
            avatar = buddy.getAvatarIcon();
            statusResId = buddy.getPresence().getStatus().getIconResId();
        } else {
            firstName = mucName;
            lastName = "";
            statusResId = 0;
        }

        IImData imData = Controllers.get().im.getImData();
        InstantMessageData last = conversation.getId() == null ? null : imData.getLastMessageForConversation(conversation.getId());
        lastMessageText = last == null ? "" : last.getMessage();
        lastMessageDate = last == null ? "" : formatTime(last.getTime());
    }

    protected void fill(ChatRoom chatRoom) {
        mChatRoom = chatRoom;
        mImConversationData = null;
        id = chatRoom.getId();
        modificationTime = chatRoom.getModTime();
        accountId = chatRoom.getAccountId();
        isChatRoom = true;
        isMultiUserChat = true;
        mucName = chatRoom.getName();
        roomDescription = chatRoom.getDescription();
        owner = chatRoom.getOwners().getFirst();
        state = chatRoom.getState();
        isPrivate = !chatRoom.getPublicRoom();
        isUserOwner = chatRoom.isUserOwner();
        creationDate = formatTime(chatRoom.getCreationTime());
        joinDate = formatTime(chatRoom.getJoinTime());
        // isMentioned is reset first and then OR-ed over every unread message, so it ends true
        // when any one unread message mentions the logged-in user and false when there are none;
        // blockingGet holds the calling thread until the repository returns the list.
        isMentioned = false;
        for (Message message : Controllers.get().im.getImData().getChatRoomRepo().getUnreadMessagesForChatRoom(chatRoom.getId()).blockingGet()) {
            isMentioned |= LoggedInUserMentionDetector.isLoggedInUserMentioned(message, chatRoom);
        }
    }

    /**
     * formatSameDayTime gives only the short time when the moment falls on today's date and the
     * short date otherwise, so a message from earlier today reads like 9:41 while one from last
     * week shows a date.
     */
    private String formatTime(long time) {
        return DateUtils.formatSameDayTime(time, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT).toString();
    }

    public ImConversationData getImConversationData() {
        return mImConversationData;
    }

    public ChatRoom getChatRoom() {
        return mChatRoom;
    }

    /**
     * Shows a matched contact's name and, when it has one, its photo.
     */
    public void updateDisplayData(String displayName, Bitmap photo) {
        firstName = displayName;
        // The last name is cleared so that the row shows the matched contact's name alone.
        lastName = "";
        if (photo != null) {
            avatar = photo;
        }
    }

    public boolean isContactMatched() {
        return mContactMatched;
    }

    public void setContactMatched(boolean contactMatched) {
        mContactMatched = contactMatched;
    }

    @Override
    public String getSelectionId() {
        // Rows are selected by their id as text, so two unsaved rows, both with id 0, share the
        // selection id "0".
        return String.valueOf(id);
    }
}
