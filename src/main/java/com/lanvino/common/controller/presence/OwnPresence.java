package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;

/**
 * The user's own presence, as the presence controller reports it.
 */
public class OwnPresence {

    /**
     * Never changes: a new status means a new object, so observers may keep the previous one.
     */
    private final EPresenceStatus mStatus;

    public OwnPresence(EPresenceStatus status) {
        mStatus = status;
    }

    public EPresenceStatus getStatus() {
        return mStatus;
    }

    public boolean isStatusOffline() {
        return mStatus == EPresenceStatus.Offline;
    }
}
