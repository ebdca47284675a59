// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipCall;

/** SIP account callbacks, made on the SDK thread; attach with SipAccount.addHandler. */
public interface SipAccountHandler {
    default void onRegistrationStatusChanged(SipAccount account, SipAccount.Status status, String errorText) {
    }

    /** A call of this account changed its state or its hold or mute flags; a new incoming call comes here first. */
    default void onCallChanged(SipAccount account, SipCall call) {
    }

    /** A message-waiting notice: the mailbox's count of new voice messages. */
    default void onMessageWaiting(SipAccount account, int newMessages) {
    }
}
