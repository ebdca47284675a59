package com.lanvino.common.controller.contacts.buddy;

/**
 * What IBuddyCtrlEvents.addXmppBuddy did; a roster error that the server sends later arrives
 * through getXmppRosterErrorEventObservable.
 */
public enum AddNewXmppBuddyResult {
    /**
     * SUCCESS only means the add request went to the server.
     */
    SUCCESS,
    NO_ACTIVE_ACCOUNT,
    INVALID_ADDRESS,
    ALREADY_EXISTS
}
