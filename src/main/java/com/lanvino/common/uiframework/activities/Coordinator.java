package com.lanvino.common.uiframework.activities;

import android.os.Bundle;

import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * A screen's way to other screens: flow(), or flow(bundle) to hand them arguments.
 */
public class Coordinator {

    private final AbstractActivity mActivity;
    private final AbstractScreen<?> mScreen;
    private final ScreenHolderDialog mHolderDialog;

    /**
     * @param holderDialog the dialog the screen is shown in, or null for the activity's back stack
     */
    public Coordinator(AbstractActivity activity, AbstractScreen<?> screen, ScreenHolderDialog holderDialog) {
        mActivity = activity;
        mScreen = screen;
        mHolderDialog = holderDialog;
    }

    public Flow flow() {
        return new Flow(null);
    }

    public Flow flow(Bundle bundle) {
        return new Flow(bundle);
    }

    public class Flow {
        private Bundle mBundle;

        Flow(Bundle bundle) {
            mBundle = bundle;
        }

        /**
         * Replaces the bundle that was given to flow(bundle).
         */
        public Flow withBundle(Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        /**
         * Opens that screen over this one, or goes back down to it when it is already open.
         */
        public void goTo(IScreenEnum screen) {
            // Each call uses the bundle held at that moment, so one Flow can be reused.
            mActivity.goTo(screen, mBundle);
        }

        /**
         * Leaves this screen for the one below it, which gets the bundle in onNewConfig; a screen
         * shown for result hands the bundle to the screen that asked.
         */
        public void goUp() {
            // Inside a dialog, the bundle goes to the dialog's result receiver instead of the back
            // stack.
            if (mHolderDialog != null) {
                mHolderDialog.finish(mBundle);
            } else {
                mActivity.leave(mScreen, mBundle);
            }
        }

        /**
         * The same as goUp; there is no separate back behaviour.
         */
        public void goBack() {
            goUp();
        }
    }
}
