package com.lanvino.common.sdkwrapper;

import android.content.Context;

import com.counterpath.sdk.android.SipPhoneAndroid;

/**
 * The app's access to the SIP/XMPP stack; made by the application and handed to each controller.
 */
public class SipStackManager {

    /**
     * Declared before mCallManager because field initializers run in textual order; placed below
     * it, null would reach the CallManager constructor.
     */
    private final RegistrationManager mRegistrationManager = new RegistrationManager();
    private final SipPhoneAndroid mPhone = new SipPhoneAndroid();
    /**
     * Gets the same instance that getRegistrationManager() returns.
     */
    private final CallManager mCallManager = new CallManager(mRegistrationManager);

    public SipStackManager(Context context) {
    }

    public RegistrationManager getRegistrationManager() {
        return mRegistrationManager;
    }

    /**
     * The SDK's phone instance, which the SDK's other APIs are obtained from.
     */
    public SipPhoneAndroid getPhone() {
        return mPhone;
    }

    public CallManager getCallManager() {
        return mCallManager;
    }
}
