// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;

/** Roster and presence callbacks, made on the SDK thread; attach with XmppApiRoster.addHandler. */
public interface XmppRosterHandler {
    default void onRosterUpdate(XmppAccount account, XmppRosterEvents.XmppRosterUpdateEvent event) {
    }

    default void onPresence(XmppAccount account, XmppRosterEvents.XmppPresenceEvent event) {
    }

    default void onSubscriptionRequest(XmppAccount account, XmppRosterEvents.XmppSubscriptionRequestEvent event) {
    }

    default void onRosterError(XmppAccount account, XmppRosterEvents.XmppRosterErrorEvent event) {
    }
}
