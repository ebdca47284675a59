// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.android;

/** The phone library instance other SDK parts are obtained from (here: CpBIEventsApi.get). */
public final class SipPhoneAndroid {
    public SipPhoneAndroid() {
    }
}
