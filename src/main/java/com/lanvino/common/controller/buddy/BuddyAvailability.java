package com.lanvino.common.controller.buddy;

import com.lanvino.common.controller.contacts.buddy.Buddy;

/**
 * Which buddies a list keeps by their presence.
 */
public enum BuddyAvailability {
    ALL,
    ONLINE;

    /**
     * ALL keeps every buddy without asking its presence; ONLINE keeps online ones.
     */
    public boolean matches(Buddy buddy) {
        return this == ALL || buddy.isOnline();
    }
}
