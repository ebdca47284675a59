// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppvcard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-process XMPP service every XmppAccount talks to: registered users and their passwords,
 * each user's private storage, the multi-user chat rooms of every "conference.<domain>" service,
 * the connected accounts and invitations waiting for a user to connect; rosters, presence and
 * vCards are kept in Rosters. Apart from the user table,
 * its state is only touched on the SDK thread.
 */
public final class XmppServer {
    private static final XmppServer INSTANCE = new XmppServer();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> storage = new LinkedHashMap<>();
    private final Map<String, MucRoom> rooms = new LinkedHashMap<>();
    private final List<XmppAccount> online = new ArrayList<>();
    private final Map<String, List<Invitation>> pendingInvitations = new LinkedHashMap<>();
    final Rosters rosters = new Rosters();

    private static final class Invitation {
        final String room;
        final String from;
        final String reason;
        final long time;

        Invitation(String room, String from, String reason, long time) {
            this.room = room;
            this.from = from;
            this.reason = reason;
            this.time = time;
        }
    }

    private XmppServer() {
    }

    public static XmppServer get() {
        return INSTANCE;
    }

    /** Registers (or re-registers with a new password) the user "user@domain". */
    public void addUser(String jid, String password) {
        passwords.put(bare(jid), password == null ? "" : password);
    }

    /** Puts jid, already subscribed, in owner's roster, as the service's administrator would. */
    public void addRosterItem(String owner, String jid, String name) {
        SdkThread.post(() -> rosters.provision(bare(owner), bare(jid), name));
    }

    /** Stores the user's vCard, which XmppApiVCard.fetchVCard then returns. */
    public void setVCard(String jid, Xmppvcard.XmppVCard vCard) {
        SdkThread.post(() -> rosters.setVCard(bare(jid), vCard));
    }

    /** Forgets every user, room, storage item and pending invitation; connected accounts are dropped. */
    public void reset() {
        passwords.clear();
        SdkThread.post(() -> {
            for (XmppAccount a : online) {
                a.connected = false;
            }
            online.clear();
            storage.clear();
            rooms.clear();
            pendingInvitations.clear();
            rosters.clear();
        });
        SdkThread.awaitIdle(5000);
    }

    static String bare(String jid) {
        if (jid == null) {
            return "";
        }
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).trim().toLowerCase(Locale.ROOT);
    }

    // ---- accounts (SDK thread) ----

    /** Null when the user may log in, else the reason why not. */
    String authenticate(String jid, String password) {
        String known = passwords.get(jid);
        if (known == null) {
            return "not-authorized: unknown user " + jid;
        }
        return known.equals(password) ? null : "not-authorized: wrong password";
    }

    boolean hasUser(String jid) {
        return passwords.containsKey(jid);
    }

    List<XmppAccount> onlineAccounts() {
        return new ArrayList<>(online);
    }

    void connected(XmppAccount account) {
        online.add(account);
        List<Invitation> waiting = pendingInvitations.remove(account.bareJid());
        if (waiting != null) {
            for (Invitation inv : waiting) {
                MucRoom r = room(inv.room);
                if (r != null) {
                    deliverInvitation(account, r, inv);
                }
            }
        }
    }

    void disconnected(XmppAccount account) {
        online.remove(account);
        for (MucRoom r : new ArrayList<>(rooms.values())) {
            for (MucRoom.Occupant o : new ArrayList<>(r.occupants)) {
                if (o.chat.getApi().getAccount() == account) {
                    removeOccupant(r, o, "disconnected", false);
                }
            }
        }
        rosters.disconnected(account);
    }

    Map<String, String> storageOf(String jid) {
        return storage.computeIfAbsent(jid, k -> new LinkedHashMap<>());
    }

    // ---- rooms (SDK thread) ----

    MucRoom room(String jid) {
        return jid == null || jid.isEmpty() ? null : rooms.get(bare(jid));
    }

    MucRoom createRoom(String jid, String owner, boolean locked) {
        MucRoom r = new MucRoom(jid, owner, locked);
        rooms.put(bare(jid), r);
        return r;
    }

    String newRoomJid(String service) {
        String jid;
        do {
            jid = "room-" + UUID.randomUUID().toString().substring(0, 8) + "@" + service;
        } while (rooms.containsKey(jid));
        return jid;
    }

    void destroyRoom(MucRoom r) {
        rooms.remove(bare(r.jid));
    }

    /** Public, configured rooms of one service, as its room list shows them. */
    List<MucRoom> listedRooms(String service) {
        List<MucRoom> list = new ArrayList<>();
        for (MucRoom r : rooms.values()) {
            if (!r.locked && r.flag(MucRoom.PUBLIC) && bare(r.jid).endsWith("@" + service)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Takes an occupant out of a room; the others are told, and the occupant too when notifySelf. */
    void removeOccupant(MucRoom r, MucRoom.Occupant o, String reason, boolean notifySelf) {
        r.occupants.remove(o);
        o.chat.joined = false;
        if (notifySelf) {
            o.chat.localUserLeft(reason);
        }
        for (MucRoom.Occupant other : new ArrayList<>(r.occupants)) {
            other.chat.participantRemoved(o.nick, reason);
        }
        if (r.occupants.isEmpty() && !r.flag(MucRoom.PERSISTENT)) {
            destroyRoom(r);
        }
    }

    /** Sends an invitation to every connected session of a known user, or keeps it until one connects. */
    void invite(MucRoom r, String from, String to, String reason) {
        if (!passwords.containsKey(to)) {
            return;
        }
        Invitation inv = new Invitation(r.jid, from, reason == null ? "" : reason, System.currentTimeMillis());
        boolean delivered = false;
        for (XmppAccount a : new ArrayList<>(online)) {
            if (a.bareJid().equals(to)) {
                deliverInvitation(a, r, inv);
                delivered = true;
            }
        }
        if (!delivered) {
            pendingInvitations.computeIfAbsent(to, k -> new ArrayList<>()).add(inv);
        }
    }

    private void deliverInvitation(XmppAccount account, MucRoom r, Invitation inv) {
        XmppMultiUserChat chat = XmppApiMultiUserChat.get(account).createChat(r.jid);
        chat.invitedBy = inv.from;
        chat.invitationReceived(r.jid, inv.from, inv.reason, inv.time);
    }
}
