// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmpproster.XmppPresenceStatus;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterItem;
import com.counterpath.sdk.pb.Xmppvcard.XmppVCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * XmppServer's rosters, requests to subscribe, published presence and vCards, all by bare
 * address. A user sees the presence of the contacts that its roster holds and that are not
 * pending. Only touched on the SDK thread.
 */
final class Rosters {
    private final Map<String, Map<String, XmppRosterItem>> rosters = new LinkedHashMap<>();
    private final Map<String, Set<String>> requests = new LinkedHashMap<>();
    private final Map<String, XmppRosterEvents.XmppPresenceEvent> presence = new HashMap<>();
    private final Map<String, XmppVCard> vCards = new HashMap<>();

    void clear() {
        rosters.clear();
        requests.clear();
        presence.clear();
        vCards.clear();
    }

    private Map<String, XmppRosterItem> roster(String owner) {
        return rosters.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    private Set<String> requestsTo(String user) {
        return requests.computeIfAbsent(user, k -> new LinkedHashSet<>());
    }

    void setVCard(String jid, XmppVCard vCard) {
        vCards.put(jid, vCard);
    }

    XmppVCard vCard(String jid) {
        return vCards.get(jid);
    }

    /** An item put in place by the service, already subscribed. */
    void provision(String owner, String jid, String name) {
        put(owner, new XmppRosterItem(jid, name, false));
        sendPresenceOf(jid, owner);
    }

    void sendRoster(XmppApiRoster api) {
        String owner = api.getAccount().bareJid();
        List<XmppRosterItem> items = new ArrayList<>(roster(owner).values());
        XmppRosterEvents.XmppRosterUpdateEvent update = new XmppRosterEvents.XmppRosterUpdateEvent(items, Collections.emptyList());
        api.deliver(h -> h.onRosterUpdate(api.getAccount(), update));
        for (XmppRosterItem item : items) {
            XmppRosterEvents.XmppPresenceEvent p = presence.get(item.getJid());
            if (!item.isPending() && p != null) {
                api.deliver(h -> h.onPresence(api.getAccount(), p));
            }
        }
        for (String from : requestsTo(owner)) {
            XmppRosterEvents.XmppSubscriptionRequestEvent event = new XmppRosterEvents.XmppSubscriptionRequestEvent(from);
            api.deliver(h -> h.onSubscriptionRequest(api.getAccount(), event));
        }
    }

    void add(XmppApiRoster api, String jid, String name) {
        String owner = api.getAccount().bareJid();
        // In this stub, any address without an account on the in-process server is refused with
        // item-not-found. RFC 6121 servers, by contrast, also keep roster items for contacts on
        // other domains.
        if (jid.equals(owner) || !XmppServer.get().hasUser(jid)) {
            api.error("item-not-found: " + jid);
            return;
        }
        XmppRosterItem old = roster(owner).get(jid);
        boolean pending = old == null || old.isPending();
        put(owner, new XmppRosterItem(jid, name, pending));
        if (pending && requestsTo(jid).add(owner)) {
            XmppRosterEvents.XmppSubscriptionRequestEvent event = new XmppRosterEvents.XmppSubscriptionRequestEvent(owner);
            sessions(jid, s -> s.deliver(h -> h.onSubscriptionRequest(s.getAccount(), event)));
        }
    }

    void rename(XmppApiRoster api, String jid, String name) {
        String owner = api.getAccount().bareJid();
        XmppRosterItem old = roster(owner).get(jid);
        if (old == null) {
            api.error("item-not-found: " + jid);
        } else {
            put(owner, new XmppRosterItem(jid, name, old.isPending()));
        }
    }

    void remove(XmppApiRoster api, String jid) {
        String owner = api.getAccount().bareJid();
        if (!roster(owner).containsKey(jid)) {
            api.error("item-not-found: " + jid);
            return;
        }
        requestsTo(jid).remove(owner);
        drop(owner, jid);
    }

    /** Accepting subscribes each to the other; rejecting takes the requester's pending item away. */
    void answer(XmppApiRoster api, String from, boolean accept) {
        String owner = api.getAccount().bareJid();
        if (!requestsTo(owner).remove(from)) {
            api.error("item-not-found: no request from " + from);
            return;
        }
        XmppRosterItem theirs = roster(from).get(owner);
        if (!accept) {
            if (theirs != null) {
                drop(from, owner);
            }
            return;
        }
        // Here, accepting makes both items subscribed and sends presence both ways. Under RFC
        // 6121, an approval gives only the requester a subscription to the approver's presence,
        // and the other direction needs a request of its own.
        if (theirs != null) {
            put(from, new XmppRosterItem(owner, theirs.getName(), false));
            sendPresenceOf(owner, from);
        }
        XmppRosterItem mine = roster(owner).get(from);
        put(owner, new XmppRosterItem(from, mine == null ? "" : mine.getName(), false));
        sendPresenceOf(from, owner);
    }

    /** Keeps the presence (Unavailable forgets it) and sends it to each user that sees this one. */
    void publish(String jid, XmppPresenceStatus status, String note) {
        XmppRosterEvents.XmppPresenceEvent event = new XmppRosterEvents.XmppPresenceEvent(jid, status, note);
        if (status == XmppPresenceStatus.Unavailable) {
            presence.remove(jid);
        } else {
            presence.put(jid, event);
        }
        for (Map.Entry<String, Map<String, XmppRosterItem>> e : rosters.entrySet()) {
            XmppRosterItem item = e.getValue().get(jid);
            if (item != null && !item.isPending()) {
                sessions(e.getKey(), s -> s.deliver(h -> h.onPresence(s.getAccount(), event)));
            }
        }
    }

    /** After an account logs out: its user goes Unavailable once no session of it is left. */
    void disconnected(XmppAccount account) {
        String jid = account.bareJid();
        for (XmppAccount a : XmppServer.get().onlineAccounts()) {
            if (a.bareJid().equals(jid)) {
                return;
            }
        }
        if (presence.containsKey(jid)) {
            publish(jid, XmppPresenceStatus.Unavailable, "");
        }
    }

    private void put(String owner, XmppRosterItem item) {
        roster(owner).put(item.getJid(), item);
        XmppRosterEvents.XmppRosterUpdateEvent update = new XmppRosterEvents.XmppRosterUpdateEvent(
                Collections.singletonList(item), Collections.emptyList());
        sessions(owner, s -> s.deliver(h -> h.onRosterUpdate(s.getAccount(), update)));
    }

    private void drop(String owner, String jid) {
        roster(owner).remove(jid);
        XmppRosterEvents.XmppRosterUpdateEvent update = new XmppRosterEvents.XmppRosterUpdateEvent(
                Collections.emptyList(), Collections.singletonList(jid));
        sessions(owner, s -> s.deliver(h -> h.onRosterUpdate(s.getAccount(), update)));
    }

    private void sendPresenceOf(String jid, String watcher) {
        XmppRosterEvents.XmppPresenceEvent p = presence.get(jid);
        if (p != null) {
            sessions(watcher, s -> s.deliver(h -> h.onPresence(s.getAccount(), p)));
        }
    }

    private static void sessions(String user, Consumer<XmppApiRoster> call) {
        for (XmppAccount a : XmppServer.get().onlineAccounts()) {
            if (a.bareJid().equals(user)) {
                call.accept(XmppApiRoster.get(a));
            }
        }
    }
}
