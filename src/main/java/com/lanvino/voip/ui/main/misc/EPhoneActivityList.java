/*
 * Maps each activity entry to the Activity class that opens it; MAIN is the only entry.
 */
package com.lanvino.voip.ui.main.misc;

import android.app.Activity;

import com.lanvino.voip.ui.main.MainActivity;

public enum EPhoneActivityList {
    MAIN(MainActivity.class);

    private final Class<? extends Activity> mActivityClass;

    EPhoneActivityList(Class<? extends Activity> activityClass) {
        mActivityClass = activityClass;
    }

    public Class<? extends Activity> getActivityClass() {
        return mActivityClass;
    }
}
