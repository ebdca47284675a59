package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;

public interface IPresenceCtrlObserver {

    /**
     * Heard only when the status differs; neither presence is ever null.
     */
    void onPresenceUpdate(OwnPresence previousPresence, OwnPresence presence);

    /**
     * A buddy's presence changed: the address of the account that sees it, the buddy's address,
     * its status and note.
     */
    void onRemoteEndPresenceChanged(String accountUri, String buddyUri, EPresenceStatus status, String note);

    /**
     * A new request to subscribe arrived.
     */
    void onSubscriptionRequest();

    /**
     * When the count rose, onSubscriptionRequest is heard first; oldRequestCount is the count
     * before.
     */
    void onBuddyRequestNumberChanged(int newRequestCount, int oldRequestCount);
}
