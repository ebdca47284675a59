/*
 * Adds the participant set, conversation type and title that a conversation screen needs to a list
 * row. createConversation prepares an unsaved conversation from buddy keys, while setConversation
 * and setChatRoom run the inherited fill and then overwrite participants, type and title from the
 * stored source. isCreated tells the two states apart by whether a stored conversation or chat
 * room is bound. The type predicates read mType, and each of them except isCollab checks
 * isChatRoom first.
 */
package com.lanvino.common.uireusable.datatypes;

import android.content.Context;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The conversation that a conversation screen shows: a list row plus its participants, type and
 * account. It starts empty; it is prepared from participants before the conversation exists, and
 * is created once it is given a stored conversation or chat room.
 */
public class ExtendedConversationData extends ConversationListItemData {

    private ParticipantsSet mParticipantSet = new ParticipantsSet();
    /**
     * An ImConversationData TYPE_ value for conversations, or the room's type id for chat rooms; 0
     * until set.
     */
    private int mType;
    private String mRoomId;
    private String mConversationTitle = "";

    public ExtendedConversationData(Context context) {
        super(context);
    }

    /**
     * Prepares a conversation with these buddy keys that is not stored yet.
     */
    public void createConversation(List<String> buddyKeys, int type) {
        ParticipantsSet participants = new ParticipantsSet();
        if (buddyKeys != null) {
            for (String key : buddyKeys) {
                participants.add(new Participant(key));
            }
        }
        prepare(participants, type);
    }

    public void createConversation(String buddyKey, int type) {
        prepare(new ParticipantsSet(buddyKey), type);
    }

    /**
     * Clears both stored sources and the id so that isCreated reports false; other row fields keep
     * whatever an earlier fill left in them.
     */
    private void prepare(ParticipantsSet participants, int type) {
        mImConversationData = null;
        mChatRoom = null;
        id = 0;
        isChatRoom = false;
        mParticipantSet = participants;
        mType = type;
        // isGroupChat reads mType and isChatRoom, so both are assigned above, before this line.
        isMultiUserChat = isGroupChat();
        Participant first = participants.getFirst();
        accountId = first == null ? "" : first.getAccount();
        Buddy buddy = getFirstParticipant();
        // The title falls back from the buddy's display name to the first participant's remote
        // address, and to the empty string when there is no first participant.
        mConversationTitle = buddy != null ? buddy.getDisplayName() : first != null ? first.getRemoteAddress() : "";
    }

    /**
     * Binds the stored conversation; null leaves nothing bound.
     */
    public void setConversation(ImConversationData conversation) {
        // Only the conversation and the id are cleared; a bound chat room, the participants, the
        // type and the title stay as they were.
        if (conversation == null) {
            mImConversationData = null;
            id = 0;
            return;
        }
        fill(conversation);
        mParticipantSet = new ParticipantsSet(conversation.getParticipants());
        mType = conversation.getType();
        // For a one-to-one row the title is the trimmed full name: first name "Ann" with an empty
        // last name gives "Ann", not "Ann "; without a buddy, fill put the conversation's display
        // name in firstName, so that becomes the title.
        mConversationTitle = isMultiUserChat ? mucName : (firstName + " " + lastName).trim();
    }

    public void setChatRoom(ChatRoom chatRoom) {
        fill(chatRoom);
        // Only members become the participant set; getAllChatRoomMembers adds the owners as well.
        mParticipantSet = chatRoom.getMembers();
        mType = chatRoom.getRoomTypeId();
        mConversationTitle = chatRoom.getName();
    }

    public void setConversationText(String title) {
        mConversationTitle = title;
    }

    public String getConversationTitle() {
        return mConversationTitle;
    }

    public void setRoomId(String roomId) {
        mRoomId = roomId;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public boolean isCreated() {
        return mImConversationData != null || mChatRoom != null;
    }

    public int getType() {
        return mType;
    }

    public ParticipantsSet getParticipantSet() {
        return mParticipantSet;
    }

    public String getRemoteKey() {
        return mImConversationData != null ? mImConversationData.getRemoteKey() : mChatRoom != null ? mChatRoom.getChatKey() : "";
    }

    public long getModTime() {
        return modificationTime;
    }

    public boolean isGroupChat() {
        return !isChatRoom && mType == ImConversationData.TYPE_GROUP_CHAT;
    }

    public boolean isSmsType() {
        return !isChatRoom && (mType == ImConversationData.TYPE_SMS || mType == ImConversationData.TYPE_SMS_API);
    }

    public boolean isImType() {
        // Anything that is neither a chat room nor SMS counts as IM, so SIP, XMPP and group-chat
        // types all return true here.
        return !isChatRoom && !isSmsType();
    }

    public boolean isSipType() {
        return !isChatRoom && mType == ImConversationData.TYPE_SIP;
    }

    public boolean isXMPPType() {
        return !isChatRoom && mType == ImConversationData.TYPE_XMPP;
    }

    public boolean isCollab() {
        return mType == ImConversationData.TYPE_COLLAB;
    }

    public boolean isLeft() {
        return isChatRoom && state == ChatRoomState.LEFT;
    }

    public boolean isPrivateChatRoom() {
        return isChatRoom && isPrivate;
    }

    public boolean isActive() {
        // An unsaved conversation is never active; the chat API is asked only once a conversation
        // or chat room is bound.
        return isCreated() && Controllers.get().im.getChatApi().isActive(id);
    }

    public boolean isParticipantActive(Participant participant) {
        return mImConversationData != null && Controllers.get().im.getChatApi().isParticipantActive(mImConversationData, participant);
    }

    /**
     * The account the conversation goes through, or null when it is gone.
     */
    public Account getAccount() {
        // SMS_API maps to SmsApi even for a chat room, and SIP and SMS map to Sip only outside
        // chat rooms; everything else is Xmpp, so a chat room whose type id equals TYPE_SIP still
        // looks up an Xmpp account.
        EAccountType type = mType == ImConversationData.TYPE_SMS_API ? EAccountType.SmsApi
                : !isChatRoom && (mType == ImConversationData.TYPE_SIP || mType == ImConversationData.TYPE_SMS) ? EAccountType.Sip
                : EAccountType.Xmpp;
        return Controllers.get().accounts.getAccountForUserAtDomain(accountId, type);
    }

    /**
     * The buddy of the first participant, or null when it is no buddy.
     */
    public Buddy getFirstParticipant() {
        Participant first = mParticipantSet.getFirst();
        return first == null ? null : Controllers.get().buddy.getBuddyByNewKey(first.getKey());
    }

    /**
     * The buddy keys of a chat room's owners and members.
     */
    public Set<String> getAllChatRoomMembers() {
        // Insertion order puts owners first, and an owner who is also a member appears once; rows
        // without a chat room get an empty set.
        Set<String> keys = new LinkedHashSet<>();
        if (mChatRoom != null) {
            keys.addAll(mChatRoom.getOwners().getSetOfBuddyKeys());
            keys.addAll(mChatRoom.getMembers().getSetOfBuddyKeys());
        }
        return keys;
    }
}
