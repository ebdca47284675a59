package com.lanvino.common.controller.notifications;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What one notification is built from: NotificationHelper fills it and the notification classes
 * read it back while they build and post.
 */
public class NotificationParams {

    /**
     * The kinds of notification; a kind's ordinal is the id of the notification posted once per
     * kind. Parcelable so a dismissed notification's kind travels in the dismiss intent.
     */
    public enum ENotificationType implements Parcelable {
        Ongoing,
        Call,
        IncomingCall,
        IncomingCallSilent,
        IncomingCallWithoutHeadsUp,
        IncomingCallSilentWithoutHeadsUp,
        MissedCall,
        VoiceMail,
        UnreadIM,
        UnreadSMS,
        RemoteDebug,
        XmppSubscRequest,
        RemoteSync,
        CallReminder,
        FileTransfer,
        FileTransferMultiple,
        ChatRoom,
        Mention,
        DevPushAccStatus;

        public static final Creator<ENotificationType> CREATOR = new Creator<ENotificationType>() {
            @Override
            public ENotificationType createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public ENotificationType[] newArray(int size) {
                return new ENotificationType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * The incoming call a notification's answer and decline actions act on.
     */
    public static class CallNotification {
        public final String remoteUri;
        public final String displayName;
        public final int callId;
        public final String accountId;

        public CallNotification(String remoteUri, String displayName, int callId, String accountId) {
            this.remoteUri = remoteUri;
            this.displayName = displayName;
            this.callId = callId;
            this.accountId = accountId;
        }
    }

    public long now;
    public int notificationID;
    public int iconResId;
    public String tickerText;
    public String contentTitle;
    public String contentText;
    public String secondaryText;
    public String intentAction;
    public ENotificationType type;
    public int count;
    public boolean soundVibration;
    public int priority;
    public Bitmap avatar;
    public int flags;
    public String channelId;
    /** the conversation that a message notification opens and its actions act on */
    public long imConversationId;
    /** the item behind the notification: a CallNotification or a file transfer's message */
    public Object data;
}
