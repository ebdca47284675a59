// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One login to the in-process XmppServer. Create with create(settings), attach handlers, then
 * enable() to log in and disable() to log out; results arrive on the SDK thread.
 */
public final class XmppAccount {
    private static final AtomicInteger HANDLES = new AtomicInteger(1);

    private final int handle = HANDLES.getAndIncrement();
    private final Xmpp.XmppAccountSettings settings;
    private final List<XmppAccountHandler> handlers = new CopyOnWriteArrayList<>();
    private final XmppApiMultiUserChat multiUserChat = new XmppApiMultiUserChat(this);
    volatile boolean connected;

    private XmppAccount(Xmpp.XmppAccountSettings settings) {
        this.settings = new Xmpp.XmppAccountSettings(settings.getUsername(), settings.getDomain(), settings.getPassword());
    }

    public static XmppAccount create(Xmpp.XmppAccountSettings settings) {
        return new XmppAccount(settings);
    }

    public Xmpp.XmppAccountSettings getSettings() {
        return settings;
    }

    public String getUserAtDomain() {
        return settings.getUsername() + "@" + settings.getDomain();
    }

    public int handle() {
        return handle;
    }

    String bareJid() {
        return XmppServer.bare(getUserAtDomain());
    }

    XmppApiMultiUserChat multiUserChat() {
        return multiUserChat;
    }

    public void addHandler(XmppAccountHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(XmppAccountHandler handler) {
        handlers.remove(handler);
    }

    /** Logs in: Connecting, then Connected or Failure (with the reason in the error text). */
    public void enable() {
        SdkThread.post(() -> {
            if (connected) {
                return;
            }
            status(Xmpp.XmppAccountStatus.Connecting, "");
            String error = settings.getUsername().isEmpty() || settings.getDomain().isEmpty()
                    ? "username and domain are needed" : XmppServer.get().authenticate(bareJid(), settings.getPassword());
            if (error != null) {
                status(Xmpp.XmppAccountStatus.Failure, error);
                return;
            }
            connected = true;
            status(Xmpp.XmppAccountStatus.Connected, "");
            multiUserChat.serviceAvailable();
            XmppServer.get().connected(this);
        });
    }

    /** Logs out: the account leaves every room it is in, then Disconnected is reported. */
    public void disable() {
        SdkThread.post(() -> {
            if (!connected) {
                return;
            }
            connected = false;
            XmppServer.get().disconnected(this);
            status(Xmpp.XmppAccountStatus.Disconnected, "");
        });
    }

    /** Answers with onPrivateStorageDataEvent holding every item this user has stored. */
    public void GetPrivateStorageData() {
        SdkThread.post(() -> {
            if (!connected) {
                error("GetPrivateStorageData: not connected");
                return;
            }
            List<Xmpp.XmppStorageData> items = new ArrayList<>();
            for (Map.Entry<String, String> e : XmppServer.get().storageOf(bareJid()).entrySet()) {
                items.add(new Xmpp.XmppStorageData(e.getKey(), e.getValue()));
            }
            XmppAccountEvents.XmppPrivateStorageDataEvent event = new XmppAccountEvents.XmppPrivateStorageDataEvent(items);
            SdkThread.deliver(handlers, h -> h.onPrivateStorageDataEvent(this, event));
        });
    }

    /** Stores the items under their names, replacing items of the same name; no answer on success. */
    public void SetPrivateStorageData(List<Xmpp.XmppStorageData> data) {
        List<Xmpp.XmppStorageData> items = new ArrayList<>();
        for (Xmpp.XmppStorageData d : data) {
            items.add(new Xmpp.XmppStorageData(d.getName(), d.getValue()));
        }
        SdkThread.post(() -> {
            if (!connected) {
                error("SetPrivateStorageData: not connected");
                return;
            }
            Map<String, String> stored = XmppServer.get().storageOf(bareJid());
            for (Xmpp.XmppStorageData d : items) {
                stored.put(d.getName(), d.getValue());
            }
        });
    }

    private void status(Xmpp.XmppAccountStatus status, String errorText) {
        XmppAccountEvents.XmppAccountStatusChangedEvent event = new XmppAccountEvents.XmppAccountStatusChangedEvent(status, errorText);
        SdkThread.deliver(handlers, h -> h.onAccountStatusChangedEvent(this, event));
    }

    private void error(String text) {
        XmppAccountEvents.XmppErrorEvent event = new XmppAccountEvents.XmppErrorEvent(text);
        SdkThread.deliver(handlers, h -> h.onError(this, event));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XmppAccount && ((XmppAccount) o).handle == handle;
    }

    @Override
    public int hashCode() {
        return handle;
    }
}
