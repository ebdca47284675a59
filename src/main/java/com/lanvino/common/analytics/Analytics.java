package com.lanvino.common.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Usage events of the app's screens, recorded through BIAnalytics while the user shares usage data.
 */
public class Analytics {

    /**
     * Records an event of that type with one named value.
     */
    public static void contextSend(Context context, String event, String name, String value) {
        BIAnalytics biAnalytics = BIAnalytics.get();
        // Returns before building the Bundle, so nothing is recorded while BIAnalytics says
        // reporting is off.
        if (!biAnalytics.canReportBI())
            return;

        Bundle body = new Bundle();
        body.putString(name, value);
        biAnalytics.reportBIEvent(event, body);
    }
}
