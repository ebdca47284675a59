package com.lanvino.common.controller.im.refactoring.db.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-to-one, group, SMS or collab conversation of the owner. The type is 1 for an XMPP chat, 2
 * for a SIP chat, 3 for SMS through a SIP account, 4 for SMS through an SMS API account, 11 for a
 * group chat and 14 for a collab chat. participants holds the serialized buddy keys; remoteKey is
 * the group chat or collab room address.
 */
@Entity(tableName = "conversations", indices = {@Index("participants"), @Index("remoteKey")})
public class ImConversationData {
    // These values are stored in rows, so changing one misreads existing conversations.
    public static final int TYPE_XMPP = 1;
    public static final int TYPE_SIP = 2;
    public static final int TYPE_SMS = 3;
    public static final int TYPE_SMS_API = 4;
    public static final int TYPE_GROUP_CHAT = 11;
    public static final int TYPE_COLLAB = 14;

    // Boxed, so null before insert lets Room generate the id.
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private int type;
    @NonNull
    private String participants = "";
    @NonNull
    private String remoteKey = "";
    private long modTime;
    @NonNull
    private String unsentText = "";

    // Leaves modTime at 0, so such a conversation sorts last by modTime until it is set.
    public ImConversationData() {
    }

    public ImConversationData(int type, @NonNull String participants, @NonNull String remoteKey) {
        this.type = type;
        this.participants = participants;
        this.remoteKey = remoteKey;
        // Creation counts as the first modification, so a new conversation sorts by when it was
        // made.
        this.modTime = System.currentTimeMillis();
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    @NonNull public String getParticipants() { return participants; }
    public void setParticipants(@NonNull String participants) { this.participants = participants; }
    @NonNull public String getRemoteKey() { return remoteKey; }
    public void setRemoteKey(@NonNull String remoteKey) { this.remoteKey = remoteKey; }
    public long getModTime() { return modTime; }
    public void setModTime(long modTime) { this.modTime = modTime; }
    @NonNull public String getUnsentText() { return unsentText; }
    public void setUnsentText(@NonNull String unsentText) { this.unsentText = unsentText; }

    // Only types 3 and 4 are SMS.
    public boolean isSMSType() {
        return type == TYPE_SMS || type == TYPE_SMS_API;
    }

    // Every other type counts as IM, group chats and collab included.
    public boolean isImType() {
        return !isSMSType();
    }

    // A collab conversation (14) is not a group chat here.
    public boolean isGroupChat() {
        return type == TYPE_GROUP_CHAT;
    }

    /**
     * The remote addresses of the participants, comma separated.
     */
    public String getDisplayName() {
        List<String> addresses = new ArrayList<>();
        for (Participant participant : new ParticipantsSet(participants).getList()) {
            addresses.add(participant.getRemoteAddress());
        }
        return String.join(", ", addresses);
    }
}
