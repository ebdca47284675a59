/*
 * Shows one screen in a dialog window. The Builder collects the screen enum, its bundle and
 * placement, and onCreate makes the screen with this dialog as its host, sets it as content and
 * places the window. The dialog's onStart takes the screen through start and resume, and its
 * onStop through pause, stop and destroy. finish hands a non-null result to the receiver set with
 * setResultReceiver, naming the dialog's screen enum as sender, then dismisses.
 */
package com.lanvino.common.uiframework.dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * A dialog that shows a screen. What the screen leaves with (flow(bundle).goUp()) reaches the
 * screen that opened the dialog through onNewMessage.
 */
public class ScreenHolderDialog extends Dialog {

    private final AbstractActivity mActivity;
    private final Builder mSpec;
    private AbstractScreen<?> mScreen;
    /**
     * Stays null unless setResultReceiver is called, and then finish delivers no result.
     */
    private AbstractScreen<?> mResultReceiver;

    public static class Builder {
        private final AbstractActivity mActivity;
        private IScreenEnum mScreen;
        private Bundle mBundle;
        private boolean mBottomSheet;
        /**
         * By default a title is shown and the window is centred.
         */
        private boolean mShowTitle = true;
        private View mAnchor;
        private int mGravity = Gravity.CENTER;
        /**
         * Integer rather than int so null can mean keep the theme's background.
         */
        private Integer mBackgroundColor;

        Builder(AbstractActivity activity) {
            mActivity = activity;
        }

        public Builder screen(IScreenEnum screen) {
            mScreen = screen;
            return this;
        }

        public Builder bundle(Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        public Builder bottomSheet() {
            mBottomSheet = true;
            return this;
        }

        /** how the window looks; this build draws every style alike */
        public Builder style(int style) {
            return this;
        }

        public Builder showTitle(boolean showTitle) {
            mShowTitle = showTitle;
            return this;
        }

        /** the dialog opens under this view, when there is one */
        public Builder anchorView(View anchor) {
            mAnchor = anchor;
            return this;
        }

        public Builder gravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /** the colour of the pointer to the anchor; this build draws no pointer */
        public Builder arrowColor(int color) {
            return this;
        }

        public Builder backgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public ScreenHolderDialog build() {
            return new ScreenHolderDialog(this);
        }
    }

    public static Builder builder(AbstractActivity activity) {
        return new Builder(activity);
    }

    private ScreenHolderDialog(Builder spec) {
        super(spec.mActivity);
        mActivity = spec.mActivity;
        mSpec = spec;
        // The no-title feature is requested in the constructor so it comes before setContentView
        // in onCreate, as Android requires.
        if (!spec.mShowTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    public void setResultReceiver(AbstractScreen<?> receiver) {
        mResultReceiver = receiver;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity builds the screen with this dialog passed as its host rather than putting
        // it on the back stack.
        mScreen = mActivity.newScreen(mSpec.mScreen, this);
        mScreen.onCreate(mSpec.mBundle);
        setContentView(mScreen.getView());
        setTitle(mScreen.getTitle());
        Window window = getWindow();
        if (mSpec.mBackgroundColor != null) {
            window.setBackgroundDrawable(new ColorDrawable(mSpec.mBackgroundColor));
        }
        // A bottom sheet overrides the chosen gravity and spans the full width with the height of
        // its content.
        window.setGravity(mSpec.mBottomSheet ? Gravity.BOTTOM : mSpec.mGravity);
        if (mSpec.mBottomSheet) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // An anchor overrides gravity again and puts the window's top-left corner under the
        // anchor: an anchor at (40, 200) with height 48 puts the window at x 40, y 248. The
        // anchor's position is read when onCreate runs.
        if (mSpec.mAnchor != null) {
            int[] location = new int[2];
            mSpec.mAnchor.getLocationOnScreen(location);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = location[0];
            params.y = location[1] + mSpec.mAnchor.getHeight();
            window.setAttributes(params);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and resume come together, as do pause, stop and destroy in onStop, always with
        // finishing true.
        mScreen.onStart(mSpec.mBundle);
        mScreen.onResume();
    }

    @Override
    protected void onStop() {
        mScreen.onPause(true);
        mScreen.onStop(true);
        mScreen.onDestroy(true);
        super.onStop();
    }

    /**
     * Closes the dialog; a non-null result goes to the screen that opened it.
     */
    public void finish(Bundle result) {
        // Nothing is delivered unless both a result and a receiver are present; the sender is the
        // enum of the screen this dialog shows.
        if (result != null && mResultReceiver != null) {
            mResultReceiver.onNewMessage(result, mSpec.mScreen);
        }
        dismiss();
    }
}
