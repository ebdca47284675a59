// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents;

/** Account callbacks, made on the SDK thread; attach with XmppAccount.addHandler. */
public interface XmppAccountHandler {
    default void onAccountStatusChangedEvent(XmppAccount account, XmppAccountEvents.XmppAccountStatusChangedEvent event) {
    }

    default void onError(XmppAccount account, XmppAccountEvents.XmppErrorEvent event) {
    }

    default void onLicensingError(XmppAccount account, XmppAccountEvents.XmppLicensingErrorEvent event) {
    }

    default void onStreamManagementState(XmppAccount account, XmppAccountEvents.XmppStreamManagementStateEvent event) {
    }

    default void onXmppEntityTimeEvent(XmppAccount account, XmppAccountEvents.XmppEntityTimeEvent event) {
    }

    default void onPrivateStorageDataEvent(XmppAccount account, XmppAccountEvents.XmppPrivateStorageDataEvent event) {
    }
}
