package com.lanvino.common.sdkwrapper;

import android.content.Context;

/**
 * The app's access to the SIP/XMPP stack; made by the application and handed to each controller.
 */
public class SipStackManager {

    private final RegistrationManager mRegistrationManager = new RegistrationManager();
    private final CallManager mCallManager = new CallManager(mRegistrationManager);

    public SipStackManager(Context context) {
    }

    public RegistrationManager getRegistrationManager() {
        return mRegistrationManager;
    }

    public CallManager getCallManager() {
        return mCallManager;
    }
}
