package com.lanvino.common.controller.contacts.buddy;

/**
 * Told on the main thread.
 */
public interface IBuddyCtrlObserver {

    /**
     * Buddies, their names or vCards, the self infos or the requests to subscribe changed.
     */
    void onBuddyListUpdated();

    /**
     * Called on the main thread like the others, with the one buddy whose presence changed.
     */
    void onBuddyPresenceChanged(Buddy aChangedBuddy);

    void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType);
}
