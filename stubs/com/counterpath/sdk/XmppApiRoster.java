// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.pb.Xmpproster.XmppPresenceStatus;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * An account's roster on the in-process XmppServer: its contacts, the requests to subscribe to
 * them and their presence, and the account's own presence. Requests are carried out on the SDK
 * thread; an account that is not logged in gets onRosterError.
 */
public final class XmppApiRoster {
    private static final Map<XmppAccount, XmppApiRoster> APIS = Collections.synchronizedMap(new WeakHashMap<>());

    private final XmppAccount account;
    private final List<XmppRosterHandler> handlers = new CopyOnWriteArrayList<>();

    private XmppApiRoster(XmppAccount account) {
        this.account = account;
    }

    public static XmppApiRoster get(XmppAccount account) {
        return APIS.computeIfAbsent(account, XmppApiRoster::new);
    }

    public XmppAccount getAccount() {
        return account;
    }

    public void addHandler(XmppRosterHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(XmppRosterHandler handler) {
        handlers.remove(handler);
    }

    /** onRosterUpdate with every item, then the presence of each contact online and the requests waiting. */
    public void requestRoster() {
        run("requestRoster", () -> XmppServer.get().rosters.sendRoster(this));
    }

    /** Adds the contact (pending) and asks it to subscribe; an unknown user gives onRosterError. */
    public void addRosterItem(String jid, String name) {
        run("addRosterItem", () -> XmppServer.get().rosters.add(this, XmppServer.bare(jid), name));
    }

    public void updateRosterItem(String jid, String name) {
        run("updateRosterItem", () -> XmppServer.get().rosters.rename(this, XmppServer.bare(jid), name));
    }

    public void removeRosterItem(String jid) {
        run("removeRosterItem", () -> XmppServer.get().rosters.remove(this, XmppServer.bare(jid)));
    }

    /** The requester sees this account's presence, and each gets the other in its roster. */
    public void acceptSubscriptionRequest(String jid) {
        run("acceptSubscriptionRequest", () -> XmppServer.get().rosters.answer(this, XmppServer.bare(jid), true));
    }

    /** The requester's pending item is taken out of its roster. */
    public void rejectSubscriptionRequest(String jid) {
        run("rejectSubscriptionRequest", () -> XmppServer.get().rosters.answer(this, XmppServer.bare(jid), false));
    }

    /** Every account whose roster holds this user (not pending) gets onPresence. */
    public void publishPresence(XmppPresenceStatus status, String note) {
        run("publishPresence", () -> XmppServer.get().rosters.publish(account.bareJid(), status, note));
    }

    private void run(String request, Runnable work) {
        SdkThread.post(() -> {
            if (account.connected) {
                work.run();
            } else {
                error(request + ": not connected");
            }
        });
    }

    void deliver(Consumer<XmppRosterHandler> call) {
        SdkThread.deliver(handlers, call);
    }

    void error(String text) {
        XmppRosterEvents.XmppRosterErrorEvent event = new XmppRosterEvents.XmppRosterErrorEvent(text);
        deliver(h -> h.onRosterError(account, event));
    }
}
