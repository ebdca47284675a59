// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAccountHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One registration on the in-process SipServer. Create it, attach handlers, then enable() to
 * register and disable() to unregister; calls are made with call() and arrive as SipCalls in the
 * Incoming state. Results arrive on the SDK thread. Any number of accounts may be registered in
 * one process, so a second account can play the far side of the app's calls.
 */
public final class SipAccount {
    public enum Status { Registering, Registered, Failure, Unregistered }

    private final String username;
    private final String domain;
    private final String password;
    private final String displayName;
    private final List<SipAccountHandler> handlers = new CopyOnWriteArrayList<>();
    private final List<SipCall> calls = new CopyOnWriteArrayList<>();
    private volatile boolean registered;
    /** whether the line sends this registration its mailbox's message-waiting notices */
    private volatile boolean messageWaitingSubscribed;

    private SipAccount(String username, String domain, String password, String displayName) {
        this.username = username == null ? "" : username.trim();
        this.domain = domain == null ? "" : domain.trim();
        this.password = password == null ? "" : password;
        this.displayName = displayName == null ? "" : displayName;
    }

    public static SipAccount create(String username, String domain, String password, String displayName) {
        return new SipAccount(username, domain, password, displayName);
    }

    /** "user@domain" */
    public String getAor() {
        return SipServer.address(username, domain);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void addHandler(SipAccountHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(SipAccountHandler handler) {
        handlers.remove(handler);
    }

    /** Registers: Registering, then Registered or Failure (with the reason). */
    public void enable() {
        SdkThread.post(() -> {
            if (registered) {
                return;
            }
            status(Status.Registering, "");
            String error = username.isEmpty() || domain.isEmpty()
                    ? "username and domain are needed" : SipServer.get().authenticate(getAor(), password);
            if (error != null) {
                status(Status.Failure, error);
                return;
            }
            registered = true;
            SipServer.get().register(this);
            status(Status.Registered, "");
        });
    }

    /**
     * Subscribes the registration to message waiting: the handlers hear the mailbox's count of
     * new voice messages now and whenever it changes, until the account unregisters.
     */
    public void subscribeMessageWaiting() {
        SdkThread.post(() -> {
            if (registered) {
                messageWaitingSubscribed = true;
                messageWaiting(SipServer.get().newVoiceMessages(getAor()));
            }
        });
    }

    /** Unregisters; the account's calls end first. */
    public void disable() {
        SdkThread.post(() -> {
            if (registered) {
                dropped();
                SipServer.get().unregister(this);
                status(Status.Unregistered, "");
            }
        });
    }

    /**
     * Calls "user" (of this account's domain) or "user@domain"; the call starts in the Calling
     * state, which the handlers hear first, and rings once the line has found the target, or ends
     * when it cannot.
     */
    public SipCall call(String target) {
        SipCall call = new SipCall(this, SipServer.address(target, domain), "", false);
        calls.add(call);
        SdkThread.post(() -> {
            if (call.getState() != SipCall.State.Calling) {
                return;
            }
            changed(call);
            if (!registered) {
                call.ended(403);
            } else {
                SipServer.get().route(call);
            }
        });
        return call;
    }

    /** The calls of this account that have not ended. */
    public List<SipCall> getCalls() {
        return new ArrayList<>(calls);
    }

    void added(SipCall call) {
        calls.add(call);
        changed(call);
    }

    void changed(SipCall call) {
        SdkThread.deliver(handlers, h -> h.onCallChanged(this, call));
    }

    void removed(SipCall call) {
        calls.remove(call);
    }

    void messageWaiting(int newMessages) {
        if (messageWaitingSubscribed) {
            SdkThread.deliver(handlers, h -> h.onMessageWaiting(this, newMessages));
        }
    }

    /** The line forgets this account: its calls end on both sides, its subscription ends. */
    void dropped() {
        registered = false;
        messageWaitingSubscribed = false;
        for (SipCall c : calls) {
            c.ended(200);
            if (c.peer != null) {
                c.peer.ended(200);
            }
        }
    }

    private void status(Status status, String errorText) {
        SdkThread.deliver(handlers, h -> h.onRegistrationStatusChanged(this, status, errorText));
    }
}
