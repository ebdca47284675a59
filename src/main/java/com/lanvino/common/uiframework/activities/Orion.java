/*
 * Starts an activity chosen from the app's activity list, with an action and extras, through one
 * shared instance, and can finish the calling activity afterwards.
 */
package com.lanvino.common.uiframework.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvino.voip.ui.main.misc.EPhoneActivityList;

/**
 * Opens the app's activities.
 */
public class Orion {

    private static final Orion sInstance = new Orion();

    public static Orion get() {
        return sInstance;
    }

    /**
     * @param finishCaller whether the calling activity closes
     */
    public void showActivity(Activity caller, EPhoneActivityList which, String action, Bundle extras, boolean finishCaller) {
        // The intent targets the class the list entry maps to.
        Intent intent = new Intent(caller, which.getActivityClass()).setAction(action).putExtras(extras);
        caller.startActivity(intent);
        if (finishCaller) {
            caller.finish();
        }
    }
}
