// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipVccsAccountHandler;
import com.counterpath.sdk.pb.VccsConference.OnQueryConferenceInvite;
import com.counterpath.sdk.pb.VccsConference.VideoLayout;
import com.counterpath.sdk.pb.VccsConference.XmppAccountInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A conference account on the in-process VccsServer, logging in with a SipServer user. Create
 * it, attach handlers, enable(), then follow conferences by their code (subscribe) and ask about
 * them by the conference handle that onSubscribed gives. Results arrive on the SDK thread.
 */
public final class SipVccsAccountApi {
    private static final AtomicInteger HANDLES = new AtomicInteger(1);
    private static final Map<Integer, SipVccsAccountApi> ACCOUNTS = new ConcurrentHashMap<>();

    private final int handle = HANDLES.getAndIncrement();
    private final String aor;
    private final String password;
    private final List<SipVccsAccountHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile boolean registered;

    /** What a conference link was taken apart into; empty outWebSocketURL means not a conference link. */
    public static final class CrackVCCSURLResult {
        public String outWebSocketURL = "";
        public String outConferenceCode = "";

        public CrackVCCSURLResult() {
        }

        public CrackVCCSURLResult(String outWebSocketURL) {
            this.outWebSocketURL = outWebSocketURL == null ? "" : outWebSocketURL;
        }
    }

    private SipVccsAccountApi(String username, String domain, String password) {
        aor = SipServer.address(username, domain);
        this.password = password == null ? "" : password;
    }

    public static SipVccsAccountApi create(String username, String domain, String password) {
        SipVccsAccountApi account = new SipVccsAccountApi(username, domain, password);
        ACCOUNTS.put(account.handle, account);
        return account;
    }

    /** The account of that handle, null when there is none. */
    public static SipVccsAccountApi get(int handle) {
        return ACCOUNTS.get(handle);
    }

    /** Takes a join link "http(s)://<host>/collab/<code>" apart. */
    public static CrackVCCSURLResult crackVCCSURL(String url) {
        CrackVCCSURLResult result = new CrackVCCSURLResult();
        try {
            URI uri = new URI(url.trim());
            String[] path = uri.getPath() == null ? new String[0] : uri.getPath().split("/");
            if (uri.getScheme() != null && uri.getScheme().toLowerCase().startsWith("http") && uri.getHost() != null
                    && path.length == 3 && path[1].equals(VccsServer.LINK_PATH) && !path[2].isEmpty()) {
                result.outWebSocketURL = "wss://" + uri.getHost() + "/" + VccsServer.LINK_PATH + "/ws";
                result.outConferenceCode = path[2];
            }
        } catch (URISyntaxException e) {
            // not a link
        }
        return result;
    }

    public int handle() {
        return handle;
    }

    /** "user@domain" */
    public String getAor() {
        return aor;
    }

    public void addHandler(SipVccsAccountHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    /** Logs in: onAccountStateChanged, registered or not with the reason. */
    public void enable() {
        SdkThread.post(() -> {
            String error = SipServer.get().authenticate(aor, password);
            registered = error == null;
            SdkThread.deliver(handlers, h -> h.onAccountStateChanged(this, registered, error == null ? "" : error));
        });
    }

    /** Logs out, leaving every conference it follows. */
    public void disable() {
        SdkThread.post(() -> {
            if (registered) {
                registered = false;
                VccsServer.get().unsubscribeAll(this);
                SdkThread.deliver(handlers, h -> h.onAccountStateChanged(this, false, ""));
            }
        });
    }

    /**
     * Follows the conference of that code, or the account's own one for null: onSubscribed, with
     * the participants now connected, or onSubscribeFailed.
     */
    public void subscribe(String conferenceCode) {
        SdkThread.post(() -> {
            VccsServer.Conference c = conferenceCode == null ? VccsServer.get().own(this) : VccsServer.get().find(conferenceCode);
            String error = !registered ? "not logged in" : c == null ? "404 no conference " + conferenceCode : null;
            if (error != null) {
                SdkThread.deliver(handlers, h -> h.onSubscribeFailed(this, error));
                return;
            }
            if (!c.subscribers.contains(this)) {
                c.subscribers.add(this);
            }
            SdkThread.deliver(handlers, h -> h.onSubscribed(this, c.handle, c.details(), c.hostAor.equals(aor)));
            participantsChanged(c);
        });
    }

    public void unsubscribe(int conference) {
        SdkThread.post(() -> {
            VccsServer.Conference c = VccsServer.get().find(conference);
            if (c != null) {
                c.subscribers.remove(this);
            }
        });
    }

    /** onQueryConferenceInvite with the conference's join link. */
    public void queryConferenceInvite(int conference) {
        SdkThread.post(() -> {
            VccsServer.Conference c = VccsServer.get().find(conference);
            if (c != null) {
                OnQueryConferenceInvite invite = new OnQueryConferenceInvite(c.details().getLink());
                SdkThread.deliver(handlers, h -> h.onQueryConferenceInvite(this, conference, invite));
            }
        });
    }

    /**
     * onXmppAccountInfo with the conference's chat room; the nickname is the account's user, or
     * a guest name when anonymous.
     */
    public void getXmppAccountInfo(int conference, boolean anonymous) {
        SdkThread.post(() -> {
            VccsServer.Conference c = VccsServer.get().find(conference);
            if (c != null) {
                XmppAccountInfo info = new XmppAccountInfo(c.roomJid(), anonymous ? "guest-" + handle : aor.substring(0, aor.indexOf('@')));
                SdkThread.deliver(handlers, h -> h.onXmppAccountInfo(this, conference, info));
            }
        });
    }

    /** Sets the conference's video layout; every account following it hears onConferenceUpdated. */
    public void setVideoLayout(int conference, VideoLayout layout) {
        SdkThread.post(() -> {
            VccsServer.Conference c = VccsServer.get().find(conference);
            if (c != null) {
                c.layout = layout;
                for (SipVccsAccountApi s : c.subscribers) {
                    SdkThread.deliver(s.handlers, h -> h.onConferenceUpdated(s, conference, c.details()));
                }
            }
        });
    }

    void participantsChanged(VccsServer.Conference c) {
        SdkThread.deliver(handlers, h -> h.onParticipantListState(this, c.handle, c.participants()));
    }
}
