// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppChatHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An account's chats with other users. Handlers attached here get the callbacks of every chat of
 * the account, including chats another user started.
 */
public final class XmppApiChat {
    private static final Map<XmppAccount, XmppApiChat> APIS = new ConcurrentHashMap<>();

    private final XmppAccount account;
    final List<XmppChatHandler> handlers = new CopyOnWriteArrayList<>();
    /** This account's chat of each server-side thread (SDK thread). */
    final Map<String, XmppChat> chats = new ConcurrentHashMap<>();

    private XmppApiChat(XmppAccount account) {
        this.account = account;
    }

    public static XmppApiChat get(XmppAccount account) {
        return APIS.computeIfAbsent(account, XmppApiChat::new);
    }

    public XmppAccount getAccount() {
        return account;
    }

    public void addHandler(XmppChatHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(XmppChatHandler handler) {
        handlers.remove(handler);
    }

    /** A new chat; add its participants, then start it. */
    public XmppChat createChat() {
        return new XmppChat(this, null);
    }
}
