// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardEvents;

/** vCard callbacks, made on the SDK thread; attach with XmppApiVCard.addHandler. */
public interface XmppVCardHandler {
    void onVCardFetched(XmppAccount account, XmppVCardEvents.XmppVCardFetchedEvent event);
}
