// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppMultiUserChatHandler;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatRoomListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An account's multi-user chat service, "conference.<domain>". Handlers attached here get the
 * callbacks of every chat of the account, and the service availability on login.
 */
public final class XmppApiMultiUserChat {
    private static final AtomicInteger REQUESTS = new AtomicInteger(1);

    private final XmppAccount account;
    final List<XmppMultiUserChatHandler> handlers = new CopyOnWriteArrayList<>();
    private XmppMultiUserChat serviceChat;

    XmppApiMultiUserChat(XmppAccount account) {
        this.account = account;
    }

    public static XmppApiMultiUserChat get(XmppAccount account) {
        return account.multiUserChat();
    }

    public XmppAccount getAccount() {
        return account;
    }

    public void addHandler(XmppMultiUserChatHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(XmppMultiUserChatHandler handler) {
        handlers.remove(handler);
    }

    /**
     * A chat for the room: "" for a new room whose address the join makes, a bare name for a room
     * of this account's service, or a full room address.
     */
    public XmppMultiUserChat createChat(String room) {
        String jid = room == null ? "" : room.trim();
        if (!jid.isEmpty() && !jid.contains("@")) {
            jid = jid + "@" + serviceName();
        }
        return new XmppMultiUserChat(this, jid);
    }

    /** Asks for the service's public rooms (onRoomListRetrieved); returns a request id, -1 offline. */
    public int getRoomList() {
        if (!account.connected) {
            return -1;
        }
        SdkThread.post(() -> {
            List<XmppMultiUserChatRoomListItem> rooms = new ArrayList<>();
            for (MucRoom r : XmppServer.get().listedRooms(serviceName())) {
                String name = r.value(MucRoom.NAME);
                rooms.add(new XmppMultiUserChatRoomListItem(name.isEmpty() ? r.jid.substring(0, r.jid.indexOf('@')) : name, r.jid));
            }
            XmppMultiUserChatEvents.RoomListRetrievedEvent event = new XmppMultiUserChatEvents.RoomListRetrievedEvent(rooms);
            SdkThread.deliver(handlers, h -> h.onRoomListRetrieved(account, event));
        });
        return REQUESTS.getAndIncrement();
    }

    String serviceName() {
        return "conference." + account.getSettings().getDomain().trim().toLowerCase(Locale.ROOT);
    }

    /** On the SDK thread, at login. */
    void serviceAvailable() {
        if (serviceChat == null) {
            serviceChat = createChat("");
        }
        XmppMultiUserChatEvents.ServiceAvailabilityEvent event = new XmppMultiUserChatEvents.ServiceAvailabilityEvent(true, serviceName());
        SdkThread.deliver(handlers, h -> h.onServiceAvailability(serviceChat, event));
    }
}
