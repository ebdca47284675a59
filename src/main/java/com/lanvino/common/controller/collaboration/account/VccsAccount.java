package com.lanvino.common.controller.collaboration.account;

import com.counterpath.sdk.SipVccsAccountApi;

/**
 * The conference account: the SDK's account, by its handle, and the state it last reported.
 */
public class VccsAccount {

    private final SipVccsAccountApi mApi;
    /**
     * Starts REGISTERING, not UNREGISTERED, until the service's first state callback sets it.
     */
    private EAccountState mState = EAccountState.REGISTERING;

    public VccsAccount(SipVccsAccountApi api) {
        mApi = api;
    }

    public int getId() {
        return mApi.handle();
    }

    public SipVccsAccountApi getApi() {
        return mApi;
    }

    public EAccountState getState() {
        return mState;
    }

    public void setState(EAccountState state) {
        mState = state;
    }
}
