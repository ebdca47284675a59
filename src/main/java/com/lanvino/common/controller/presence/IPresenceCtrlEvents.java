package com.lanvino.common.controller.presence;

public interface IPresenceCtrlEvents {

    /**
     * Offline while no XMPP account is registered.
     */
    OwnPresence getPresence();

    /**
     * Requests to subscribe to the user's presence that wait for an answer.
     */
    int getNewRequestsCount();
}
