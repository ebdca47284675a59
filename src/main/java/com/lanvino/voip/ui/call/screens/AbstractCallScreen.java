package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.customelements.answer.AnswerView;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.QuickRensponseActive;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;

/**
 * What the call screens share: while shown, every view takes the properties its presenter gives
 * for its id, again on each change of the calls and, for the timer, every second; clicks go to
 * the presenter's button actions; the activity closes when no call is left.
 */
public abstract class AbstractCallScreen<P extends AbstractCallPresenter> extends AbstractScreen<P> {

    /**
     * Posts itself again each time, so it runs until onStop removes it.
     */
    private final Runnable mTimerTick = new Runnable() {
        @Override
        public void run() {
            applyViewProperties(R.id.call_screen_timer);
            // The delay counts from after the update, so ticks come at a second or a little more.
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onStart(Bundle bundle) {
        super.onStart(bundle);
        // Subscribing first lets onSubscribe close a screen with no call before any view is
        // filled.
        getPresenter().subscribe(this);
        applyAllViewProperties(getView());
        mHandler.postDelayed(mTimerTick, 1000);
    }

    @Override
    public void onStop(boolean finishing) {
        // Removed before unsubscribing, so no tick updates a stopped screen.
        mHandler.removeCallbacks(mTimerTick);
        getPresenter().unsubscribe();
        super.onStop(finishing);
    }

    @Override
    public void onPresenterEvent(IPresenterEvent<?, ?> event) {
        if (event.getType() == AbstractCallPresenter.Events.UPDATE_VIEWS) {
            applyAllViewProperties(getView());
        } else if (event.getType() == AbstractCallPresenter.Events.CALL_ENDED) {
            // Finishing the activity closes every call screen in it.
            getActivity().finish();
        }
    }

    private void applyAllViewProperties(View view) {
        // A view without an id gets no properties, but its children are still visited.
        if (view.getId() != View.NO_ID) {
            applyViewProperties(view.getId());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyAllViewProperties(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * A view the presenter gives no properties for stays as it is.
     */
    protected void applyViewProperties(@IdRes int id) {
        // When views share an id, only the first one found gets the properties.
        View view = getView().findViewById(id);
        ViewProperties properties = getPresenter().getViewProperties(id);
        if (view == null || properties == null) {
            return;
        }
        view.setVisibility(properties.getVisibility());
        // Null text leaves the text alone; an empty string clears it.
        if (properties.getText() != null && view instanceof TextView) {
            ((TextView) view).setText(properties.getText());
        }
        // Set every time, so properties made without an on flag turn the button off.
        if (view instanceof TwoStateImageView) {
            ((TwoStateImageView) view).setOn(properties.isOn());
        }
    }

    @Override
    public void onClick(@NonNull View view) {
        getPresenter().onButtonClicked(view.getId());
    }

    /**
     * The answer view goes at once, so it cannot be pressed twice.
     */
    protected void startCallAnswer(@NonNull AnswerView view) {
        view.setVisibility(View.GONE);
        getPresenter().answer();
    }

    protected void startCallDecline(@NonNull AnswerView view) {
        view.setVisibility(View.GONE);
        getPresenter().decline();
    }

    /**
     * The ringing notification goes quiet while the canned responses show; the chosen one goes to
     * the caller by IM, and the call is declined when they close, on Back too.
     */
    protected void startCallDeclineWithMessage() {
        QuickRensponseActive.INSTANCE.getObservable().onNext(true);
        ScreenHolderDialog dialog = createDialogForResult(ECallScreenList.CANNED_IM, new Bundle());
        dialog.setResultReceiver(this);
        // Runs however the dialog closes, so the call is declined whether or not a response was
        // chosen.
        dialog.setOnDismissListener(d -> getPresenter().decline());
        dialog.show();
    }

    @Override
    public void onNewMessage(Bundle message, IScreenEnum sender) {
        super.onNewMessage(message, sender);
        if (sender == ECallScreenList.CANNED_IM) {
            getPresenter().sendMessageToCaller(message.getString("KEY_MESSAGE_TEXT"));
        }
    }

    protected void debug(String message) {
        Log.d(getName(), message);
    }
}
