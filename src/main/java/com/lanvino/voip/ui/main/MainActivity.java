package com.lanvino.voip.ui.main;

import android.content.Intent;
import android.os.Bundle;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.voip.ui.main.misc.EScreenList;

/**
 * The launcher activity: the app's main screens.
 */
public class MainActivity extends AbstractActivity {

    @Override
    protected IScreenEnum getRootScreen() {
        return EScreenList.ROOT;
    }

    /**
     * At start, with biometric authentication on, the fingerprint screen is shown over the root
     * (and over the screen that the starting notification asks for).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; a restored activity already has its screens, so the action is
        // not run again.
        if (savedInstanceState == null) {
            handleNotificationAction(getIntent());
        }
        // Opened after the notification's screen, so it sits on top of it.
        if (savedInstanceState == null && Controllers.get().settings.getBool(ESetting.EnableBiometricAuthentication)) {
            goTo(EScreenList.FINGERPRINT_AUTHENTICATION, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent instead of the one that started the
        // activity.
        setIntent(intent);
        handleNotificationAction(intent);
    }

    /** The missed-call notification opens the call log; a request to show a contact shows the buddy. */
    private void handleNotificationAction(Intent intent) {
        if (GlobalConstants.INTENT_NOTIFICATION_MISSED_CALL.equals(intent.getAction())) {
            goTo(EScreenList.CALL_LOG, null);
        } else if (GlobalConstants.INTENT_ACTION_SHOW_CONTACT.equals(intent.getAction())) {
            goTo(EScreenList.BUDDY_DISPLAY, intent.getExtras());
        }
    }
}
