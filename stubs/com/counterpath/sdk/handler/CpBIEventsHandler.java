// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.CpBIEventsApi;
import com.counterpath.sdk.pb.Bievents;

/** Analytics-event callbacks, made on the SDK thread. */
public interface CpBIEventsHandler {
    void onServerInfo(CpBIEventsApi api, Bievents.onServerInfoEvent event);

    void onError(CpBIEventsApi api, Bievents.onErrorEvent event);

    void onEventFailure(CpBIEventsApi api, Bievents.onPostFailureEvent event);

    /** Does nothing for each callback; override the ones wanted. */
    class BIEventsHandlerAdapter implements CpBIEventsHandler {
        @Override
        public void onServerInfo(CpBIEventsApi api, Bievents.onServerInfoEvent event) {
        }

        @Override
        public void onError(CpBIEventsApi api, Bievents.onErrorEvent event) {
        }

        @Override
        public void onEventFailure(CpBIEventsApi api, Bievents.onPostFailureEvent event) {
        }
    }
}
