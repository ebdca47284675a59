// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.pb;

import com.counterpath.sdk.pb.nano.Xmpp.XmppDataForm;

import java.util.Collections;
import java.util.List;

/**
 * Multi-user chat values and events. Numbers used: affiliation 0 none, 1 outcast, 2 member,
 * 3 owner, 4 admin; role 0 none, 1 visitor, 2 participant, 3 moderator; list type 0 members,
 * 1 banned, 2 voice, 3 admins, 4 owners, 5 moderators; error type 0 none, 1 password required,
 * 2 user banned, 3 room not found, 4 creation restricted, 5 reserved nickname required,
 * 6 not a member, 7 nickname conflict, 8 maximum users reached, 9 other error.
 */
public final class Xmppmultiuserchat {
    private Xmppmultiuserchat() {
    }

    /** Type of the history list a join is given; the stand-in does not read it. */
    public static final class XmppMultiUserChatHistoryItem {
    }

    public static final class XmppMultiUserChatRoomState {
        private final String name;
        private final boolean ready;
        private final String creation;
        private final String description;
        private final boolean createdBySelf;
        private final boolean persistent;
        private final boolean isPublic;
        private final String subject;
        private final int anonymousMode;
        private final boolean open;
        private final boolean moderated;

        public XmppMultiUserChatRoomState(String name, boolean ready, String creation, String description,
                boolean createdBySelf, boolean persistent, boolean isPublic, String subject,
                int anonymousMode, boolean open, boolean moderated) {
            this.name = name;
            this.ready = ready;
            this.creation = creation;
            this.description = description;
            this.createdBySelf = createdBySelf;
            this.persistent = persistent;
            this.isPublic = isPublic;
            this.subject = subject;
            this.anonymousMode = anonymousMode;
            this.open = open;
            this.moderated = moderated;
        }

        public String getName() { return name; }
        /** True once the local user's join of the room is complete. */
        public boolean isReady() { return ready; }
        /** UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'". */
        public String getCreation() { return creation; }
        public String getDescription() { return description; }
        public boolean isCreatedBySelf() { return createdBySelf; }
        public boolean isPersistent() { return persistent; }
        public boolean isPublic() { return isPublic; }
        public String getSubject() { return subject; }
        /** 0 non-anonymous, 1 semi-anonymous, 2 fully anonymous. */
        public int getAnonymousMode() { return anonymousMode; }
        /** Open means not members-only. */
        public boolean isOpen() { return open; }
        public boolean isModerated() { return moderated; }
    }

    public static final class XmppMultiUserChatParticipantState {
        private final String jid;
        private final String nickname;
        private final int affiliation;
        private final int role;

        public XmppMultiUserChatParticipantState(String jid, String nickname, int affiliation, int role) {
            this.jid = jid;
            this.nickname = nickname;
            this.affiliation = affiliation;
            this.role = role;
        }

        /** Empty when the room's anonymity hides it from the receiver. */
        public String getJid() { return jid; }
        public String getNickname() { return nickname; }
        public int getAffiliation() { return affiliation; }
        public int getRole() { return role; }
    }

    public static final class XmppMultiUserChatConfigurationsListItem {
        private final String jid;
        private final String nick;
        private final String reason;
        private final int affiliation;
        private final int role;

        public XmppMultiUserChatConfigurationsListItem(String jid, String nick, String reason, int affiliation, int role) {
            this.jid = jid;
            this.nick = nick;
            this.reason = reason;
            this.affiliation = affiliation;
            this.role = role;
        }

        public String getJid() { return jid; }
        public String getNick() { return nick; }
        public String getReason() { return reason; }
        public int getAffiliation() { return affiliation; }
        public int getRole() { return role; }
    }

    public static final class XmppMultiUserChatRoomListItem {
        private final String name;
        private final String jid;

        public XmppMultiUserChatRoomListItem(String name, String jid) {
            this.name = name;
            this.jid = jid;
        }

        public String getName() { return name; }
        public String getJid() { return jid; }
    }

    public static final class XmppMultiUserChatEvents {
        private XmppMultiUserChatEvents() {
        }

        public static final class MultiUserChatNewMessageEvent {
            private final long timestamp;
            private final int millisecond;
            private final String nickname;
            private final String messageId;
            private final String plain;
            private final String html;

            public MultiUserChatNewMessageEvent(long timestamp, int millisecond, String nickname, String messageId,
                    String plain, String html) {
                this.timestamp = timestamp;
                this.millisecond = millisecond;
                this.nickname = nickname;
                this.messageId = messageId;
                this.plain = plain;
                this.html = html;
            }

            /** Whole seconds since the epoch; getMillisecond() holds the rest. */
            public long getTimestamp() { return timestamp; }
            public int getMillisecond() { return millisecond; }
            public String getNickname() { return nickname; }
            public String getMessageId() { return messageId; }
            public String getPlain() { return plain; }
            public String getHtml() { return html; }
        }

        public static final class ParticipantChatStateEvent {
        }

        public static final class LocalUserLeftEvent {
            private final String reason;

            public LocalUserLeftEvent(String reason) { this.reason = reason; }
            public String getReason() { return reason; }
        }

        public static final class MultiUserChatInvitationDeclinedEvent {
            private final String jid;
            private final String reason;

            public MultiUserChatInvitationDeclinedEvent(String jid, String reason) {
                this.jid = jid;
                this.reason = reason;
            }

            /** The user who declined. */
            public String getJid() { return jid; }
            public String getReason() { return reason; }
        }

        public static final class MultiUserChatInvitationReceivedEvent {
            private final String room;
            private final String jid;
            private final String reason;
            private final long timeStamp;
            private final int millisecond;

            public MultiUserChatInvitationReceivedEvent(String room, String jid, String reason, long timeStamp, int millisecond) {
                this.room = room;
                this.jid = jid;
                this.reason = reason;
                this.timeStamp = timeStamp;
                this.millisecond = millisecond;
            }

            public String getRoom() { return room; }
            /** The inviter. */
            public String getJid() { return jid; }
            public String getReason() { return reason; }
            /** Whole seconds since the epoch; getMillisecond() holds the rest. */
            public long getTimeStamp() { return timeStamp; }
            public int getMillisecond() { return millisecond; }
        }

        public static final class MultiUserChatReadyEvent {
            private final boolean newRoom;
            private final String room;

            public MultiUserChatReadyEvent(boolean newRoom, String room) {
                this.newRoom = newRoom;
                this.room = room;
            }

            public boolean isNewRoom() { return newRoom; }
            public String getRoom() { return room; }
        }

        public static final class MultiUserChatErrorEvent {
            private final String error;
            private final int type;

            public MultiUserChatErrorEvent(String error, int type) {
                this.error = error;
                this.type = type;
            }

            public String getError() { return error; }
            public int getType() { return type; }
        }

        public static final class ParticipantSelfUpdatedEvent {
            private final String nickname;
            private final XmppMultiUserChatParticipantState state;

            public ParticipantSelfUpdatedEvent(String nickname, XmppMultiUserChatParticipantState state) {
                this.nickname = nickname;
                this.state = state;
            }

            public String getNickname() { return nickname; }
            public XmppMultiUserChatParticipantState getState() { return state; }
        }

        public static final class MultiUserChatConfigurationRequestedEvent {
            private final XmppDataForm form;

            public MultiUserChatConfigurationRequestedEvent(XmppDataForm form) { this.form = form; }

            /** The same form as getXmppDataForm(); its title and instructions describe it. */
            public XmppDataForm getConfigurations() { return form; }
            public XmppDataForm getXmppDataForm() { return form; }
        }

        public static final class MultiUserChatRoomStateChangedEvent {
            private final XmppMultiUserChatRoomState state;

            public MultiUserChatRoomStateChangedEvent(XmppMultiUserChatRoomState state) { this.state = state; }
            public XmppMultiUserChatRoomState getState() { return state; }
        }

        public static final class ParticipantAddedEvent {
            private final String nickname;
            private final XmppMultiUserChatParticipantState state;

            public ParticipantAddedEvent(String nickname, XmppMultiUserChatParticipantState state) {
                this.nickname = nickname;
                this.state = state;
            }

            public String getNickname() { return nickname; }
            public XmppMultiUserChatParticipantState getState() { return state; }
        }

        public static final class ParticipantRemovedEvent {
            private final String nickname;
            private final String reason;

            public ParticipantRemovedEvent(String nickname, String reason) {
                this.nickname = nickname;
                this.reason = reason;
            }

            public String getNickname() { return nickname; }
            public String getReason() { return reason; }
        }

        public static final class ParticipantUpdatedEvent {
            private final String nickname;
            private final XmppMultiUserChatParticipantState state;

            public ParticipantUpdatedEvent(String nickname, XmppMultiUserChatParticipantState state) {
                this.nickname = nickname;
                this.state = state;
            }

            public String getNickname() { return nickname; }
            public XmppMultiUserChatParticipantState getState() { return state; }
        }

        public static final class SendMessageSuccessEvent {
            private final String messageId;
            private final int message;

            public SendMessageSuccessEvent(String messageId, int message) {
                this.messageId = messageId;
                this.message = message;
            }

            /** The id the room gave the message. */
            public String getMessageId() { return messageId; }
            /** The request id sendMessage returned. */
            public int getMessage() { return message; }
        }

        public static final class SendMessageFailureEvent {
            private final int message;

            public SendMessageFailureEvent(int message) { this.message = message; }
            /** The request id sendMessage returned. */
            public int getMessage() { return message; }
        }

        public static final class MultiUserChatSubjectChangedEvent {
            private final String subject;
            private final String nickname;

            public MultiUserChatSubjectChangedEvent(String subject, String nickname) {
                this.subject = subject;
                this.nickname = nickname;
            }

            public String getSubject() { return subject; }
            /** Who set it; empty when the subject is sent on join. */
            public String getNickname() { return nickname; }
        }

        public static final class MultiUserChatListRequestedEvent {
            private final int xmppMultiUserChatListType;
            private final List<XmppMultiUserChatConfigurationsListItem> items;

            public MultiUserChatListRequestedEvent(int listType, List<XmppMultiUserChatConfigurationsListItem> items) {
                this.xmppMultiUserChatListType = listType;
                this.items = Collections.unmodifiableList(items);
            }

            public int getXmppMultiUserChatListType() { return xmppMultiUserChatListType; }
            public List<XmppMultiUserChatConfigurationsListItem> getConfigurationsListItemsList() { return items; }
        }

        public static final class ServiceAvailabilityEvent {
            private final boolean available;
            private final String service;

            public ServiceAvailabilityEvent(boolean available, String service) {
                this.available = available;
                this.service = service;
            }

            public boolean getAvailable() { return available; }
            public String getService() { return service; }
        }

        public static final class RoomBookmarksReceivedEvent {
        }

        public static final class RoomListRetrievedEvent {
            private final List<XmppMultiUserChatRoomListItem> rooms;

            public RoomListRetrievedEvent(List<XmppMultiUserChatRoomListItem> rooms) {
                this.rooms = Collections.unmodifiableList(rooms);
            }

            public List<XmppMultiUserChatRoomListItem> getRoomsList() { return rooms; }
        }
    }
}
