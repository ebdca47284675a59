// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppVCardHandler;
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardEvents;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Fetches users' vCards, as XmppServer.setVCard stored them, for one logged-in account. */
public final class XmppApiVCard {
    private static final Map<XmppAccount, XmppApiVCard> APIS = Collections.synchronizedMap(new WeakHashMap<>());

    private final XmppAccount account;
    private final List<XmppVCardHandler> handlers = new CopyOnWriteArrayList<>();

    private XmppApiVCard(XmppAccount account) {
        this.account = account;
    }

    public static XmppApiVCard get(XmppAccount account) {
        return APIS.computeIfAbsent(account, XmppApiVCard::new);
    }

    public void addHandler(XmppVCardHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(XmppVCardHandler handler) {
        handlers.remove(handler);
    }

    /** onVCardFetched with the user's card, or null when it has none; nothing when not logged in. */
    public void fetchVCard(String jid) {
        SdkThread.post(() -> {
            if (account.connected) {
                XmppVCardEvents.XmppVCardFetchedEvent event = new XmppVCardEvents.XmppVCardFetchedEvent(jid,
                        XmppServer.get().rosters.vCard(XmppServer.bare(jid)));
                SdkThread.deliver(handlers, h -> h.onVCardFetched(account, event));
            }
        });
    }
}
