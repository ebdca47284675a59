// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-process SIP registrar and line every SipAccount talks to: its users and their passwords,
 * the accounts registered now, and the routing of a call to the account it is meant for. Apart
 * from the user table, its state is only touched on the SDK thread.
 */
public final class SipServer {
    private static final SipServer INSTANCE = new SipServer();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, SipAccount> registered = new LinkedHashMap<>();
    /** each user's count of new voice messages in the mailbox */
    private final Map<String, Integer> newVoiceMessages = new ConcurrentHashMap<>();

    private SipServer() {
    }

    public static SipServer get() {
        return INSTANCE;
    }

    /** Adds (or gives a new password to) the user "user@domain". */
    public void addUser(String aor, String password) {
        passwords.put(aor.trim().toLowerCase(Locale.ROOT), password == null ? "" : password);
    }

    /**
     * Sets how many new voice messages the user's mailbox holds; the user's registered account
     * hears it if it subscribed to message waiting.
     */
    public void setNewVoiceMessages(String aor, int count) {
        String user = aor.trim().toLowerCase(Locale.ROOT);
        newVoiceMessages.put(user, count);
        SdkThread.post(() -> {
            SipAccount account = registered.get(user);
            if (account != null) {
                account.messageWaiting(count);
            }
        });
    }

    int newVoiceMessages(String aor) {
        return newVoiceMessages.getOrDefault(aor, 0);
    }

    /** Forgets every user and mailbox; registered accounts are dropped and their calls end. */
    public void reset() {
        passwords.clear();
        newVoiceMessages.clear();
        SdkThread.post(() -> {
            for (SipAccount a : new ArrayList<>(registered.values())) {
                a.dropped();
            }
            registered.clear();
        });
        SdkThread.awaitIdle(5000);
    }

    /** Null when the account may register, else the reason why not. */
    String authenticate(String aor, String password) {
        String known = passwords.get(aor);
        if (known == null) {
            return "404 Not Found: unknown user " + aor;
        }
        return known.equals(password) ? null : "403 Forbidden: wrong password";
    }

    void register(SipAccount account) {
        registered.put(account.getAor(), account);
    }

    void unregister(SipAccount account) {
        registered.remove(account.getAor(), account);
    }

    /**
     * Routes the caller's new call: the account registered for the target gets it as an
     * incoming call and the caller hears it ring; else the call ends with 404 (no such user) or
     * 480 (the user is not registered).
     */
    void route(SipCall caller) {
        String target = caller.getRemoteAddress();
        SipAccount callee = registered.get(target);
        if (callee == null) {
            caller.ended(passwords.containsKey(target) ? 480 : 404);
            return;
        }
        SipCall leg = new SipCall(callee, caller.getAccount().getAor(), caller.getAccount().getDisplayName(), true);
        leg.peer = caller;
        caller.peer = leg;
        callee.added(leg);
        caller.changeState(SipCall.State.Ringing);
    }

    /** A user's address with the domain of the one who asks when it names none. */
    static String address(String target, String domain) {
        String aor = target.trim().toLowerCase(Locale.ROOT);
        if (aor.startsWith("sip:")) {
            aor = aor.substring(4);
        }
        return aor.contains("@") ? aor : aor + "@" + domain;
    }
}
