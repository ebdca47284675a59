// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One account's side of a chat thread with one or more other users. Messages and typing states go
 * to every connected session of every other member; a member's first message opens the chat on
 * the receiving side, under the same thread.
 */
public final class XmppChat {
    private static final AtomicInteger HANDLES = new AtomicInteger(1);
    private static final AtomicInteger REQUESTS = new AtomicInteger(1);

    private final int handle = HANDLES.getAndIncrement();
    private final XmppApiChat api;
    /** The members, this account included; shared by every side of the thread. */
    private Set<String> members;
    private String thread;
    private final Set<String> pending = new LinkedHashSet<>();

    XmppChat(XmppApiChat api, ChatThread joined) {
        this.api = api;
        if (joined != null) {
            this.thread = joined.id;
            this.members = joined.members;
        }
    }

    /** A thread's id and members, as the server keeps them. */
    static final class ChatThread {
        final String id;
        final Set<String> members;

        ChatThread(String id, Set<String> members) {
            this.id = id;
            this.members = members;
        }
    }

    public XmppApiChat getApi() {
        return api;
    }

    public int handle() {
        return handle;
    }

    /** Before start: one more user to chat with; after: the user joins the running chat. */
    public void addParticipant(String jid) {
        String user = XmppServer.bare(jid);
        SdkThread.post(() -> {
            if (members == null) {
                pending.add(user);
            } else {
                members.add(user);
            }
        });
    }

    public void start() {
        SdkThread.post(() -> {
            if (members == null) {
                members = Collections.synchronizedSet(new LinkedHashSet<>(pending));
                members.add(api.getAccount().bareJid());
                thread = UUID.randomUUID().toString();
                api.chats.put(thread, this);
            }
        });
    }

    /** The other members. */
    public List<String> getParticipants() {
        List<String> others = new ArrayList<>(members == null ? pending : members);
        others.remove(api.getAccount().bareJid());
        return others;
    }

    /**
     * Sends to the other members; answers onSendMessageSuccess, or onSendMessageFailure naming the
     * members no session of which is connected. Returns the request id, -1 when not connected.
     */
    public int sendMessage(String plain, String html) {
        if (!api.getAccount().connected) {
            return -1;
        }
        int request = REQUESTS.getAndIncrement();
        SdkThread.post(() -> {
            String me = api.getAccount().bareJid();
            String messageId = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            List<String> unreachable = new ArrayList<>();
            for (String member : getParticipants()) {
                List<XmppChat> peers = peers(member);
                if (peers.isEmpty()) {
                    unreachable.add(member);
                }
                for (XmppChat peer : peers) {
                    XmppChatEvents.NewMessageEvent event = new XmppChatEvents.NewMessageEvent(me, peer.getParticipants(), messageId, plain, html, now);
                    SdkThread.deliver(peer.api.handlers, h -> h.onNewMessage(peer, event));
                }
            }
            if (unreachable.isEmpty()) {
                XmppChatEvents.SendMessageSuccessEvent event = new XmppChatEvents.SendMessageSuccessEvent(request);
                SdkThread.deliver(api.handlers, h -> h.onSendMessageSuccess(this, event));
            } else {
                XmppChatEvents.SendMessageFailureEvent event = new XmppChatEvents.SendMessageFailureEvent(request, 503,
                        "service-unavailable: " + String.join(", ", unreachable));
                SdkThread.deliver(api.handlers, h -> h.onSendMessageFailure(this, event));
            }
        });
        return request;
    }

    /** Tells the other members' connected sessions whether this user is typing. */
    public void setIsComposingMessage(boolean composing) {
        SdkThread.post(() -> {
            XmppChatEvents.IsComposingMessageEvent event = new XmppChatEvents.IsComposingMessageEvent(api.getAccount().bareJid(), composing);
            for (String member : getParticipants()) {
                for (XmppChat peer : peers(member)) {
                    SdkThread.deliver(peer.api.handlers, h -> h.onIsComposingMessage(peer, event));
                }
            }
        });
    }

    /** Leaves the chat: the others no longer send to this account. */
    public void end() {
        SdkThread.post(() -> {
            if (members != null) {
                members.remove(api.getAccount().bareJid());
                api.chats.remove(thread);
            }
        });
    }

    /** The member's connected sessions' chats of this thread, opened where needed (SDK thread). */
    private List<XmppChat> peers(String member) {
        List<XmppChat> peers = new ArrayList<>();
        for (XmppAccount account : sessions(member)) {
            XmppApiChat peerApi = XmppApiChat.get(account);
            peers.add(peerApi.chats.computeIfAbsent(thread, t -> new XmppChat(peerApi, new ChatThread(thread, members))));
        }
        return peers;
    }

    /** The user's connected sessions (SDK thread). */
    static List<XmppAccount> sessions(String jid) {
        List<XmppAccount> sessions = new ArrayList<>();
        for (XmppAccount account : XmppServer.get().onlineAccounts()) {
            if (account.bareJid().equals(jid)) {
                sessions.add(account);
            }
        }
        return sessions;
    }
}
