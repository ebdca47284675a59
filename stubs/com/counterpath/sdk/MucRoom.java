// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatParticipantState;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatRoomState;
import com.counterpath.sdk.pb.nano.Xmpp.XmppDataForm;
import com.counterpath.sdk.pb.nano.Xmpp.XmppDataFormField;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/** One room on the server: its configuration form, subject, affiliations, occupants and messages. */
final class MucRoom {
    static final int AFF_NONE = 0, AFF_OUTCAST = 1, AFF_MEMBER = 2, AFF_OWNER = 3, AFF_ADMIN = 4;
    static final int ROLE_NONE = 0, ROLE_VISITOR = 1, ROLE_PARTICIPANT = 2, ROLE_MODERATOR = 3;
    static final int ERR_PASSWORD = 1, ERR_BANNED = 2, ERR_NOT_FOUND = 3, ERR_NOT_MEMBER = 6,
            ERR_NICK_CONFLICT = 7, ERR_OTHER = 9;

    static final String NAME = "muc#roomconfig_roomname";
    static final String DESCRIPTION = "muc#roomconfig_roomdesc";
    static final String PERSISTENT = "muc#roomconfig_persistentroom";
    static final String PUBLIC = "muc#roomconfig_publicroom";
    static final String MEMBERS_ONLY = "muc#roomconfig_membersonly";
    static final String MODERATED = "muc#roomconfig_moderatedroom";
    static final String WHOIS = "muc#roomconfig_whois";
    static final String ANONYMITY = "muc#roomconfig_anonymity";
    static final String CHANGE_SUBJECT = "muc#roomconfig_changesubject";
    static final String ALLOW_INVITES = "muc#roomconfig_allowinvites";
    static final String SECRET = "muc#roomconfig_roomsecret";
    static final String MAX_HISTORY = "muc#maxhistoryfetch";

    static final class Occupant {
        final XmppMultiUserChat chat;
        final String nick;
        final String jid;
        int role;

        Occupant(XmppMultiUserChat chat, String nick, String jid, int role) {
            this.chat = chat;
            this.nick = nick;
            this.jid = jid;
            this.role = role;
        }
    }

    static final class Message {
        final String id;
        final String nick;
        final String plain;
        final String html;
        final long time;

        Message(String id, String nick, String plain, String html, long time) {
            this.id = id;
            this.nick = nick;
            this.plain = plain;
            this.html = html;
            this.time = time;
        }
    }

    final String jid;
    final String creator;
    final long created = System.currentTimeMillis();
    String subject = "";
    /** A new room stays locked (unlisted, closed to the uninvited) until its owner configures it. */
    boolean locked;
    final Map<String, XmppDataFormField> form = new LinkedHashMap<>();
    final Map<String, Integer> affiliations = new LinkedHashMap<>();
    final Map<String, String> reasons = new HashMap<>();
    final List<Occupant> occupants = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final Set<String> invited = new HashSet<>();

    MucRoom(String jid, String creator, boolean locked) {
        this.jid = jid;
        this.creator = creator;
        this.locked = locked;
        affiliations.put(creator, AFF_OWNER);
        field(NAME, 9, "Room name", "");
        field(DESCRIPTION, 9, "Room description", "");
        field(PERSISTENT, 0, "Make room persistent", "0");
        field(PUBLIC, 0, "List room in the public directory", "1");
        field(MEMBERS_ONLY, 0, "Only members may enter", "0");
        field(MODERATED, 0, "Only participants with voice may speak", "0");
        field(WHOIS, 6, "Who may see real addresses (anyone, moderators, none)", "moderators");
        field(CHANGE_SUBJECT, 0, "Occupants may change the subject", "1");
        field(ALLOW_INVITES, 0, "Occupants may invite others", "1");
        field(SECRET, 8, "Password", "");
        field(MAX_HISTORY, 9, "Most history messages sent on join", "20");
    }

    private void field(String name, int type, String label, String value) {
        XmppDataFormField f = new XmppDataFormField();
        f.type = type;
        f.name = name;
        f.label = label;
        f.values = new String[] {value};
        form.put(name, f);
    }

    String value(String name) {
        XmppDataFormField f = form.get(name);
        return f == null || f.values == null || f.values.length == 0 || f.values[0] == null ? "" : f.values[0];
    }

    boolean flag(String name) {
        String v = value(name);
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    int anonymousMode() {
        String a = value(ANONYMITY);
        if (a.equals("0") || a.equals("1") || a.equals("2")) {
            return Integer.parseInt(a);
        }
        String whois = value(WHOIS);
        return whois.equals("anyone") ? 0 : whois.equals("moderators") ? 1 : 2;
    }

    int maxHistory() {
        try {
            return Math.max(0, Integer.parseInt(value(MAX_HISTORY).trim()));
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    XmppDataForm formCopy() {
        XmppDataForm f = new XmppDataForm();
        f.title = "Configuration of " + jid;
        f.instructions = new String[] {"Change the values below to configure the room."};
        f.fields = form.values().stream().map(MucRoom::copy).toArray(XmppDataFormField[]::new);
        return f;
    }

    /** Submitted fields replace the stored ones of the same name; new names are added. */
    void applyForm(List<XmppDataFormField> fields) {
        for (XmppDataFormField f : fields) {
            form.put(f.name, f);
        }
        locked = false;
    }

    static XmppDataFormField copy(XmppDataFormField f) {
        XmppDataFormField c = new XmppDataFormField();
        c.type = f.type;
        c.name = f.name == null ? "" : f.name;
        c.label = f.label == null ? "" : f.label;
        c.required = f.required;
        c.values = f.values == null ? new String[0] : f.values.clone();
        return c;
    }

    int affiliation(String user) {
        return affiliations.getOrDefault(user, AFF_NONE);
    }

    static boolean atLeastMember(int affiliation) {
        return affiliation == AFF_MEMBER || affiliation == AFF_OWNER || affiliation == AFF_ADMIN;
    }

    void setAffiliation(String user, int affiliation, String reason) {
        if (affiliation == AFF_NONE) {
            affiliations.remove(user);
            reasons.remove(user);
        } else {
            affiliations.put(user, affiliation);
            reasons.put(user, reason == null ? "" : reason);
        }
    }

    int roleFor(int affiliation) {
        switch (affiliation) {
            case AFF_OWNER:
            case AFF_ADMIN:
                return ROLE_MODERATOR;
            case AFF_MEMBER:
                return ROLE_PARTICIPANT;
            case AFF_OUTCAST:
                return ROLE_NONE;
            default:
                return flag(MODERATED) ? ROLE_VISITOR : ROLE_PARTICIPANT;
        }
    }

    Occupant occupant(XmppMultiUserChat chat) {
        for (Occupant o : occupants) {
            if (o.chat == chat) {
                return o;
            }
        }
        return null;
    }

    /** An occupant's state as the viewer may see it: the real address hidden as anonymity says. */
    XmppMultiUserChatParticipantState participantState(Occupant o, Occupant viewer) {
        int mode = anonymousMode();
        boolean show = mode == 0 || (mode == 1 && viewer != null && viewer.role == ROLE_MODERATOR) || viewer == o;
        return new XmppMultiUserChatParticipantState(show ? o.jid : "", o.nick, affiliation(o.jid), o.role);
    }

    XmppMultiUserChatRoomState state(XmppMultiUserChat viewer) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new XmppMultiUserChatRoomState(value(NAME), occupant(viewer) != null, utc.format(new Date(created)),
                value(DESCRIPTION), creator.equals(viewer.getApi().getAccount().bareJid()), flag(PERSISTENT),
                flag(PUBLIC), subject, anonymousMode(), !flag(MEMBERS_ONLY), flag(MODERATED));
    }

    Message addMessage(String nick, String plain, String html) {
        Message m = new Message(UUID.randomUUID().toString(), nick, plain == null ? "" : plain,
                html == null ? "" : html, System.currentTimeMillis());
        messages.add(m);
        return m;
    }

    /** History for a join: "since:<ms>" (after that time) or "seconds:<n>", at most maxHistory(). */
    List<Message> history(String spec) {
        long from = Long.MIN_VALUE;
        try {
            if (spec != null && spec.startsWith("since:")) {
                from = Long.parseLong(spec.substring(6).trim()) + 1;
            } else if (spec != null && spec.startsWith("seconds:")) {
                from = System.currentTimeMillis() - Long.parseLong(spec.substring(8).trim()) * 1000;
            }
        } catch (NumberFormatException ignored) {
            // an unreadable history request gets the default history
        }
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.time >= from) {
                list.add(m);
            }
        }
        return list.subList(Math.max(0, list.size() - maxHistory()), list.size());
    }
}
