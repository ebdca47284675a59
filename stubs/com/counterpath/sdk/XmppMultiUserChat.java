// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppMultiUserChatHandler;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatConfigurationsListItem;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatHistoryItem;
import com.counterpath.sdk.pb.nano.Xmpp.XmppDataForm;
import com.counterpath.sdk.pb.nano.Xmpp.XmppDataFormField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import static com.counterpath.sdk.MucRoom.*;

/**
 * One account's handle on one room. Every request is carried out on the SDK thread against the
 * XmppServer's room; results and room changes reach the account's XmppApiMultiUserChat handlers.
 */
public final class XmppMultiUserChat {
    private static final AtomicInteger HANDLES = new AtomicInteger(1);
    private static final AtomicInteger REQUESTS = new AtomicInteger(1);

    private final int handle = HANDLES.getAndIncrement();
    private final XmppApiMultiUserChat api;
    /** The room address; "" until a join makes a new room. */
    private volatile String room;
    volatile boolean joined;
    /** Who invited this account, when the chat came with an invitation. */
    volatile String invitedBy = "";

    XmppMultiUserChat(XmppApiMultiUserChat api, String room) {
        this.api = api;
        this.room = room;
    }

    public XmppApiMultiUserChat getApi() {
        return api;
    }

    public int handle() {
        return handle;
    }

    /**
     * Enters the room as nickname. As in XMPP, a missing room is made (a new address for a chat
     * made with ""), owned by this account; it stays locked (unlisted, closed to the uninvited)
     * until the owner's setConfigurations when lockNewRoom and not instantRoom, else it is open at
     * once. history is "since:<ms>" or "seconds:<n>"; historyItems is not read.
     */
    public void join(boolean instantRoom, boolean lockNewRoom, String nickname, String password,
            String history, List<XmppMultiUserChatHistoryItem> historyItems) {
        SdkThread.post(() -> enter(true, lockNewRoom && !instantRoom, nickname, password, history));
    }

    /** Takes up this chat's invitation: joins the room, which must still exist (else error 3). */
    public void accept(String nickname, String history, List<XmppMultiUserChatHistoryItem> historyItems) {
        SdkThread.post(() -> enter(false, false, nickname, "", history));
    }

    /** Turns down this chat's invitation; the inviter, if in the room, is told. */
    public void decline(String reason) {
        SdkThread.post(() -> {
            MucRoom r = XmppServer.get().room(room);
            String inviter = invitedBy;
            invitedBy = "";
            if (r == null || inviter.isEmpty()) {
                return;
            }
            r.invited.remove(me());
            XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent event =
                    new XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent(me(), text(reason));
            for (Occupant o : new ArrayList<>(r.occupants)) {
                if (o.jid.equals(inviter)) {
                    o.chat.emit(h -> h.onMultiUserChatInvitationDeclined(o.chat, event));
                }
            }
        });
    }

    public void leave(String reason) {
        SdkThread.post(() -> {
            MucRoom r = joinedRoom();
            if (r == null) {
                error(ERR_OTHER, "not in the room");
                return;
            }
            XmppServer.get().removeOccupant(r, r.occupant(this), text(reason), true);
        });
    }

    /** Owner only: the room goes away and every occupant gets onLocalUserLeft. */
    public void destroy(String reason, String alternateJid, String password) {
        SdkThread.post(() -> {
            MucRoom r = XmppServer.get().room(room);
            if (r == null) {
                error(ERR_NOT_FOUND, "room not found: " + room);
                return;
            }
            if (r.affiliation(me()) != AFF_OWNER) {
                error(ERR_OTHER, "forbidden: only an owner may destroy the room");
                return;
            }
            XmppServer.get().destroyRoom(r);
            String why = text(reason).isEmpty() ? "room destroyed" : reason;
            for (Occupant o : new ArrayList<>(r.occupants)) {
                o.chat.joined = false;
                o.chat.localUserLeft(why);
            }
            r.occupants.clear();
        });
    }

    /**
     * Removes a participant (by nickname or address) from the room and from its affiliations.
     * Owners may remove anyone but themselves; other moderators anyone but owners and admins.
     */
    public void kick(String nicknameOrJid, String reason) {
        SdkThread.post(() -> {
            MucRoom r = joinedRoom();
            if (r == null) {
                error(ERR_OTHER, "not in the room");
                return;
            }
            String target = text(nicknameOrJid).trim();
            List<Occupant> targets = new ArrayList<>();
            for (Occupant o : r.occupants) {
                if (o.nick.equals(target) || o.jid.equals(XmppServer.bare(target))) {
                    targets.add(o);
                }
            }
            String user = targets.isEmpty() ? XmppServer.bare(target) : targets.get(0).jid;
            int userAffiliation = r.affiliation(user);
            if (targets.isEmpty() && userAffiliation == AFF_NONE) {
                error(ERR_OTHER, "no such participant: " + target);
                return;
            }
            boolean allowed = r.affiliation(me()) == AFF_OWNER ? !user.equals(me())
                    : r.occupant(this).role == ROLE_MODERATOR && userAffiliation != AFF_OWNER && userAffiliation != AFF_ADMIN;
            if (!allowed) {
                error(ERR_OTHER, "forbidden: may not remove " + target);
                return;
            }
            r.setAffiliation(user, AFF_NONE, "");
            for (Occupant o : targets) {
                XmppServer.get().removeOccupant(r, o, text(reason), true);
            }
        });
    }

    /** Sends an invitation; in a members-only room the invitee also becomes a member. */
    public void invite(String jid, String reason) {
        SdkThread.post(() -> {
            MucRoom r = joinedRoom();
            if (r == null) {
                error(ERR_OTHER, "not in the room");
                return;
            }
            if (!r.flag(ALLOW_INVITES) && r.occupant(this).role != ROLE_MODERATOR) {
                error(ERR_OTHER, "forbidden: only moderators may invite");
                return;
            }
            String invitee = XmppServer.bare(jid);
            if (r.flag(MEMBERS_ONLY) && !atLeastMember(r.affiliation(invitee))) {
                r.setAffiliation(invitee, AFF_MEMBER, reason);
            }
            r.invited.add(invitee);
            XmppServer.get().invite(r, me(), invitee, reason);
        });
    }

    /**
     * Sets a user's affiliation (0 none, 1 outcast, 2 member, 3 owner, 4 admin). An occupant's
     * role follows (outcasts, and non-members of a members-only room, are removed); a user given
     * membership or more who is not in the room is sent an invitation.
     */
    public void changeJidAffiliation(String jid, int affiliation, String reason) {
        SdkThread.post(() -> {
            MucRoom r = XmppServer.get().room(room);
            if (r == null) {
                error(ERR_NOT_FOUND, "room not found: " + room);
                return;
            }
            String user = XmppServer.bare(jid);
            int mine = r.affiliation(me());
            int old = r.affiliation(user);
            boolean high = affiliation == AFF_OWNER || affiliation == AFF_ADMIN || old == AFF_OWNER || old == AFF_ADMIN;
            if (affiliation < AFF_NONE || affiliation > AFF_ADMIN || !(mine == AFF_OWNER || (mine == AFF_ADMIN && !high))) {
                error(ERR_OTHER, "forbidden: may not set affiliation " + affiliation + " for " + user);
                return;
            }
            r.setAffiliation(user, affiliation, reason);
            List<Occupant> present = new ArrayList<>();
            for (Occupant o : r.occupants) {
                if (o.jid.equals(user)) {
                    present.add(o);
                }
            }
            for (Occupant o : present) {
                if (affiliation == AFF_OUTCAST || (affiliation == AFF_NONE && r.flag(MEMBERS_ONLY))) {
                    XmppServer.get().removeOccupant(r, o, text(reason), true);
                } else {
                    o.role = r.roleFor(affiliation);
                    broadcastUpdate(r, o);
                }
            }
            if (present.isEmpty() && atLeastMember(affiliation) && !atLeastMember(old)) {
                XmppServer.get().invite(r, me(), user, reason);
            }
        });
    }

    public void changeSubject(String subject) {
        SdkThread.post(() -> {
            MucRoom r = joinedRoom();
            if (r == null) {
                error(ERR_OTHER, "not in the room");
                return;
            }
            Occupant self = r.occupant(this);
            if (self.role == ROLE_VISITOR || (!r.flag(CHANGE_SUBJECT) && self.role != ROLE_MODERATOR)) {
                error(ERR_OTHER, "forbidden: may not change the subject");
                return;
            }
            r.subject = text(subject);
            XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent event =
                    new XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent(r.subject, self.nick);
            for (Occupant o : new ArrayList<>(r.occupants)) {
                o.chat.emit(h -> h.onMultiUserChatSubjectChanged(o.chat, event));
            }
        });
    }

    /** Owner only: answers with onMultiUserChatConfigurationRequested holding a copy of the form. */
    public void requestConfigurations() {
        SdkThread.post(() -> {
            MucRoom r = ownedRoom();
            if (r != null) {
                XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent event =
                        new XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent(r.formCopy());
                emit(h -> h.onMultiUserChatConfigurationRequested(this, event));
            }
        });
    }

    /** Owner only: stores the submitted fields, unlocks a new room and sends every occupant the new state. */
    public void setConfigurations(XmppDataForm form) {
        List<XmppDataFormField> fields = new ArrayList<>();
        for (XmppDataFormField f : form.fields) {
            if (f != null && f.name != null && !f.name.isEmpty()) {
                fields.add(MucRoom.copy(f));
            }
        }
        SdkThread.post(() -> {
            MucRoom r = ownedRoom();
            if (r == null) {
                return;
            }
            r.applyForm(fields);
            for (Occupant o : new ArrayList<>(r.occupants)) {
                o.chat.roomStateChanged(r);
            }
        });
    }

    /**
     * Answers with onMultiUserChatListRequested: 0 members, 1 banned, 3 admins, 4 owners (by
     * affiliation), 2 occupants with voice, 5 moderators (by role). Lists 1 and 3 are for owners
     * and admins only.
     */
    public void requestList(int listType) {
        SdkThread.post(() -> {
            MucRoom r = joinedRoom();
            if (r == null) {
                error(ERR_OTHER, "not in the room");
                return;
            }
            int mine = r.affiliation(me());
            if ((listType == 1 || listType == 3) && mine != AFF_OWNER && mine != AFF_ADMIN) {
                error(ERR_OTHER, "forbidden: list " + listType);
                return;
            }
            int[] byAffiliation = {AFF_MEMBER, AFF_OUTCAST, -1, AFF_ADMIN, AFF_OWNER, -1};
            if (listType < 0 || listType > 5) {
                error(ERR_OTHER, "unknown list type " + listType);
                return;
            }
            List<XmppMultiUserChatConfigurationsListItem> items = new ArrayList<>();
            if (byAffiliation[listType] >= 0) {
                for (Map.Entry<String, Integer> e : r.affiliations.entrySet()) {
                    if (e.getValue() == byAffiliation[listType]) {
                        Occupant o = null;
                        for (Occupant c : r.occupants) {
                            if (c.jid.equals(e.getKey())) {
                                o = c;
                            }
                        }
                        items.add(new XmppMultiUserChatConfigurationsListItem(e.getKey(), o == null ? "" : o.nick,
                                r.reasons.getOrDefault(e.getKey(), ""), e.getValue(), o == null ? ROLE_NONE : o.role));
                    }
                }
            } else {
                int role = listType == 2 ? ROLE_PARTICIPANT : ROLE_MODERATOR;
                for (Occupant o : r.occupants) {
                    if (o.role == role) {
                        items.add(new XmppMultiUserChatConfigurationsListItem(o.jid, o.nick, "", r.affiliation(o.jid), o.role));
                    }
                }
            }
            XmppMultiUserChatEvents.MultiUserChatListRequestedEvent event =
                    new XmppMultiUserChatEvents.MultiUserChatListRequestedEvent(listType, items);
            emit(h -> h.onMultiUserChatListRequested(this, event));
        });
    }

    /** Answers with onMultiUserChatRoomStateChanged, or error 3 when there is no such room. */
    public void getRoomInfo() {
        SdkThread.post(() -> {
            MucRoom r = XmppServer.get().room(room);
            if (r == null) {
                error(ERR_NOT_FOUND, "room not found: " + room);
            } else {
                roomStateChanged(r);
            }
        });
    }

    /**
     * Sends a message to the room. Returns a request id (-1 when not in the room); then comes
     * onSendMessageSuccess (or Failure) with that id, and every occupant, this one included,
     * gets onMultiUserChatNewMessage.
     */
    public int sendMessage(String plain, String html) {
        if (!joined || !api.getAccount().connected) {
            return -1;
        }
        int request = REQUESTS.getAndIncrement();
        SdkThread.post(() -> {
            MucRoom r = joinedRoom();
            Occupant self = r == null ? null : r.occupant(this);
            if (self == null || self.role < ROLE_PARTICIPANT) {
                XmppMultiUserChatEvents.SendMessageFailureEvent failure = new XmppMultiUserChatEvents.SendMessageFailureEvent(request);
                emit(h -> h.onSendMessageFailure(this, failure));
                return;
            }
            MucRoom.Message m = r.addMessage(self.nick, plain, html);
            XmppMultiUserChatEvents.SendMessageSuccessEvent success = new XmppMultiUserChatEvents.SendMessageSuccessEvent(m.id, request);
            emit(h -> h.onSendMessageSuccess(this, success));
            for (Occupant o : new ArrayList<>(r.occupants)) {
                o.chat.newMessage(m);
            }
        });
        return request;
    }

    // ---- on the SDK thread ----

    private void enter(boolean create, boolean lock, String nickname, String password, String history) {
        XmppServer server = XmppServer.get();
        if (!api.getAccount().connected) {
            error(ERR_OTHER, "not connected");
            return;
        }
        String me = me();
        MucRoom found = server.room(room);
        boolean isNew = false;
        if (found == null) {
            if (!create) {
                error(ERR_NOT_FOUND, "room not found: " + room);
                return;
            }
            if (room.isEmpty()) {
                room = server.newRoomJid(api.serviceName());
            }
            found = server.createRoom(room, me, lock);
            isNew = true;
        }
        MucRoom r = found;
        if (r.occupant(this) != null) {
            ready(r, false);
            return;
        }
        String nick = text(nickname).isEmpty() ? api.getAccount().getSettings().getUsername() : nickname;
        int affiliation = r.affiliation(me);
        boolean invited = r.invited.contains(me) || atLeastMember(affiliation);
        if (affiliation == AFF_OUTCAST) {
            error(ERR_BANNED, "banned from the room");
        } else if (r.locked && !invited) {
            error(ERR_NOT_FOUND, "room not found: " + room);
        } else if (!r.value(SECRET).isEmpty() && !invited && !r.value(SECRET).equals(password)) {
            error(ERR_PASSWORD, "password required");
        } else if (r.flag(MEMBERS_ONLY) && !invited) {
            error(ERR_NOT_MEMBER, "members only");
        } else if (r.occupants.stream().anyMatch(o -> o.nick.equals(nick) && !o.jid.equals(me))) {
            error(ERR_NICK_CONFLICT, "nickname in use: " + nick);
        } else {
            if (affiliation == AFF_NONE && !r.flag(MEMBERS_ONLY) && r.flag(PUBLIC)) {
                r.setAffiliation(me, AFF_MEMBER, "");
                affiliation = AFF_MEMBER;
            }
            Occupant self = new Occupant(this, nick, me, r.roleFor(affiliation));
            List<Occupant> others = new ArrayList<>(r.occupants);
            r.occupants.add(self);
            r.invited.remove(me);
            joined = true;
            invitedBy = "";
            for (Occupant o : others) {
                XmppMultiUserChatEvents.ParticipantAddedEvent toMe =
                        new XmppMultiUserChatEvents.ParticipantAddedEvent(o.nick, r.participantState(o, self));
                emit(h -> h.onParticipantAdded(this, toMe));
                XmppMultiUserChatEvents.ParticipantAddedEvent toThem =
                        new XmppMultiUserChatEvents.ParticipantAddedEvent(nick, r.participantState(self, o));
                o.chat.emit(h -> h.onParticipantAdded(o.chat, toThem));
            }
            XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent selfEvent =
                    new XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent(nick, r.participantState(self, self));
            emit(h -> h.onParticipantSelfUpdated(this, selfEvent));
            for (MucRoom.Message m : r.history(history)) {
                newMessage(m);
            }
            XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent subject =
                    new XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent(r.subject, "");
            emit(h -> h.onMultiUserChatSubjectChanged(this, subject));
            ready(r, isNew);
        }
    }

    private void ready(MucRoom r, boolean isNew) {
        XmppMultiUserChatEvents.MultiUserChatReadyEvent event = new XmppMultiUserChatEvents.MultiUserChatReadyEvent(isNew, r.jid);
        emit(h -> h.onMultiUserChatReady(this, event));
        roomStateChanged(r);
    }

    private void broadcastUpdate(MucRoom r, Occupant changed) {
        for (Occupant o : new ArrayList<>(r.occupants)) {
            if (o == changed) {
                XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent event =
                        new XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent(changed.nick, r.participantState(changed, o));
                o.chat.emit(h -> h.onParticipantSelfUpdated(o.chat, event));
            } else {
                XmppMultiUserChatEvents.ParticipantUpdatedEvent event =
                        new XmppMultiUserChatEvents.ParticipantUpdatedEvent(changed.nick, r.participantState(changed, o));
                o.chat.emit(h -> h.onParticipantUpdated(o.chat, event));
            }
        }
    }

    private MucRoom joinedRoom() {
        MucRoom r = XmppServer.get().room(room);
        return r != null && r.occupant(this) != null ? r : null;
    }

    private MucRoom ownedRoom() {
        MucRoom r = XmppServer.get().room(room);
        if (r == null) {
            error(ERR_NOT_FOUND, "room not found: " + room);
        } else if (r.affiliation(me()) != AFF_OWNER) {
            error(ERR_OTHER, "forbidden: only an owner may configure the room");
            r = null;
        }
        return r;
    }

    private String me() {
        return api.getAccount().bareJid();
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    void emit(Consumer<XmppMultiUserChatHandler> call) {
        SdkThread.deliver(api.handlers, call);
    }

    private void error(int type, String text) {
        XmppMultiUserChatEvents.MultiUserChatErrorEvent event = new XmppMultiUserChatEvents.MultiUserChatErrorEvent(text, type);
        emit(h -> h.onMultiUserChatError(this, event));
    }

    void roomStateChanged(MucRoom r) {
        XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent event =
                new XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent(r.state(this));
        emit(h -> h.onMultiUserChatRoomStateChanged(this, event));
    }

    void newMessage(MucRoom.Message m) {
        XmppMultiUserChatEvents.MultiUserChatNewMessageEvent event = new XmppMultiUserChatEvents.MultiUserChatNewMessageEvent(
                m.time / 1000, (int) (m.time % 1000), m.nick, m.id, m.plain, m.html);
        emit(h -> h.onMultiUserChatNewMessage(this, event));
    }

    void localUserLeft(String reason) {
        XmppMultiUserChatEvents.LocalUserLeftEvent event = new XmppMultiUserChatEvents.LocalUserLeftEvent(reason);
        emit(h -> h.onLocalUserLeft(this, event));
    }

    void participantRemoved(String nick, String reason) {
        XmppMultiUserChatEvents.ParticipantRemovedEvent event = new XmppMultiUserChatEvents.ParticipantRemovedEvent(nick, reason);
        emit(h -> h.onParticipantRemoved(this, event));
    }

    void invitationReceived(String roomJid, String from, String reason, long time) {
        XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent event =
                new XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent(roomJid, from, reason, time / 1000, (int) (time % 1000));
        emit(h -> h.onMultiUserChatInvitationReceived(this, event));
    }
}
