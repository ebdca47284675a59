// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppFileTransferHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** An account's file transfers, sent and offered. */
public final class XmppApiFileTransfer {
    private static final Map<XmppAccount, XmppApiFileTransfer> APIS = new ConcurrentHashMap<>();

    private final XmppAccount account;
    final List<XmppFileTransferHandler> handlers = new CopyOnWriteArrayList<>();

    private XmppApiFileTransfer(XmppAccount account) {
        this.account = account;
    }

    public static XmppApiFileTransfer get(XmppAccount account) {
        return APIS.computeIfAbsent(account, XmppApiFileTransfer::new);
    }

    public XmppAccount getAccount() {
        return account;
    }

    public void addHandler(XmppFileTransferHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(XmppFileTransferHandler handler) {
        handlers.remove(handler);
    }

    /** A transfer to the user; sendFile offers the file. */
    public XmppFileTransfer createFileTransfer(String jid) {
        return new XmppFileTransfer(this, XmppServer.bare(jid), null);
    }
}
