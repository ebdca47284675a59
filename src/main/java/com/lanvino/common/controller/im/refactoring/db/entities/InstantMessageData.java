package com.lanvino.common.controller.im.refactoring.db.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * A message of an ImConversationData. The status of a text message is its box: 1 sending, 2 sent,
 * 6 failed, 10 incoming, 20 a local notice (a participant joined or left). A file transfer's
 * status is its direction (0x11 incoming, 0x12 outgoing) plus its state shifted by 8: 1 waiting for
 * the receiver's answer, 2 in progress, 3 done, 4 done with an image, 5 rejected, 6 failed; an
 * incoming image that arrived is 0x411 (1041).
 */
@Entity(tableName = "messages", indices = {@Index("conversationId"), @Index("externalId")})
public class InstantMessageData {
    // Text statuses stay below 0x100, so masking with 0xF00 gives 0 for them.
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_FAILED = 6;
    public static final int STATUS_INCOMING = 10;
    public static final int STATUS_LOCAL = 20;

    // The direction sits in the low byte, read with the mask 0xFF.
    public static final int TRANSFER_INCOMING = 0x11;
    public static final int TRANSFER_OUTGOING = 0x12;
    // States sit in bits 8 to 11, read with the mask 0xF00, so a state must stay within 1 to 15.
    // An outgoing finished transfer is 0x312 (786).
    public static final int TRANSFER_WAITING = 1 << 8;
    public static final int TRANSFER_IN_PROGRESS = 2 << 8;
    public static final int TRANSFER_DONE = 3 << 8;
    public static final int TRANSFER_DONE_IMAGE = 4 << 8;
    public static final int TRANSFER_REJECTED = 5 << 8;
    public static final int TRANSFER_FAILED = 6 << 8;

    // Primitive, so 0 before insert lets Room generate the id.
    @PrimaryKey(autoGenerate = true)
    private long id;
    private long conversationId;
    @NonNull
    private String message = "";
    private long time;
    private int status;
    private boolean read;
    // Separate from read: a swiped message can still be unread, and getUnreadNotSwipedMessages
    // checks both.
    private boolean swiped;
    @NonNull
    private String externalId = "";
    @NonNull
    private String filePath = "";

    public InstantMessageData() {
    }

    // externalId and filePath stay empty and swiped stays false until set.
    public InstantMessageData(long conversationId, @NonNull String message, long time, int status, boolean read) {
        this.conversationId = conversationId;
        this.message = message;
        this.time = time;
        this.status = status;
        this.read = read;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getConversationId() { return conversationId; }
    public void setConversationId(long conversationId) { this.conversationId = conversationId; }
    @NonNull public String getMessage() { return message; }
    public void setMessage(@NonNull String message) { this.message = message; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
    public boolean isSwiped() { return swiped; }
    public void setSwiped(boolean swiped) { this.swiped = swiped; }
    @NonNull public String getExternalId() { return externalId; }
    public void setExternalId(@NonNull String externalId) { this.externalId = externalId; }
    @NonNull public String getFilePath() { return filePath; }
    public void setFilePath(@NonNull String filePath) { this.filePath = filePath; }
}
