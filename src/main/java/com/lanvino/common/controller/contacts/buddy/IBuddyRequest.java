package com.lanvino.common.controller.contacts.buddy;

/**
 * A request to subscribe to the user's presence.
 */
public interface IBuddyRequest {

    /**
     * The answer sent back to a request: grant or refuse the subscription.
     */
    enum EXmppResponseType {
        ACCEPT,
        REJECT
    }
}
