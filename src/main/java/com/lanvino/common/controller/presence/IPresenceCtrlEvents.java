package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;

/**
 * PresenceCtrl implements this and returns itself as its events; the chosen status outlives the
 * time spent offline.
 */
public interface IPresenceCtrlEvents {

    /**
     * Offline while no XMPP account is registered.
     */
    OwnPresence getPresence();

    /**
     * Publishes the user's own presence on the registered XMPP accounts, and on each one as it
     * registers later.
     */
    void setPresence(EPresenceStatus status);

    /**
     * Requests to subscribe to the user's presence that wait for an answer.
     */
    int getNewRequestsCount();
}
