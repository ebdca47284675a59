package com.lanvino.common.controller.collaboration.rx;

import com.counterpath.sdk.SipVccsAccountApi;

import io.reactivex.Completable;

/**
 * The conference requests as Rx: each is sent to the service when subscribed to, and its answer
 * comes to the conference account's handler.
 */
public class VccsConferenceApiRx {

    /**
     * Asks where the conference's chat is (SipVccsAccountHandler.onXmppAccountInfo).
     *
     * @param anonymous join the chat under a guest name rather than the account's user
     */
    public Completable getXmppAccountInfo(int accountId, int conferenceHandle, boolean anonymous) {
        // Nothing is sent until subscription; completing means the request went out, as the answer
        // arrives through the handler.
        return Completable.fromAction(() -> SipVccsAccountApi.get(accountId).getXmppAccountInfo(conferenceHandle, anonymous));
    }
}
