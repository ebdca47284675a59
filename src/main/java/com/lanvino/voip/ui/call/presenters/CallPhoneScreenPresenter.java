/*
 * Turns the current call's state into what each call-screen view shows, and acts on its buttons
 * and DTMF digits. getViewProperties derives visibility, text and checked state from the call it
 * fetches on each request, while onButtonClicked and sendDtmf pass that call's id to the phone
 * controller. Each method reads getCall() first and returns null, or does nothing, when there is
 * no call.
 */
package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.View;

import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;

/**
 * The call screen's logic: what its views show of the call, its buttons, and DTMF.
 */
public class CallPhoneScreenPresenter extends AbstractCallPresenter {

    @Nullable
    @Override
    public ViewProperties getViewProperties(@IdRes int id) {
        CallInfo call = getCall();
        if (call == null) {
            return null;
        }
        // Only INCOMING and ACTIVE are told apart. Any other state counts as neither, so it gets
        // the outgoing-call label, hangup and mute, and no timer, hold or keypad button.
        boolean incoming = call.getState() == ECallState.INCOMING;
        boolean active = call.getState() == ECallState.ACTIVE;
        switch (id) {
            case R.id.call_screen_display_name:
                return new ViewProperties(View.VISIBLE, call.getRemoteDisplayName());
            case R.id.call_screen_call_state:
                if (active) {
                    return new ViewProperties(call.isOnHold() ? View.VISIBLE : View.GONE, getString(R.string.tOnHold));
                }
                return new ViewProperties(View.VISIBLE, getString(incoming ? R.string.tIncomingCall : R.string.tOutgoingCall));
            case R.id.call_screen_timer:
                // The call time is in milliseconds and formatElapsedTime takes seconds, so integer
                // division drops the remainder: 65,999 ms shows as 01:05.
                return new ViewProperties(active ? View.VISIBLE : View.GONE, DateUtils.formatElapsedTime(call.getCallTimeMs() / 1000));
            case R.id.call_screen_answer_view:
                return new ViewProperties(incoming ? View.VISIBLE : View.GONE);
            case R.id.call_screen_hangup:
                return new ViewProperties(incoming ? View.GONE : View.VISIBLE);
            case R.id.button_mute:
                // INVISIBLE rather than GONE keeps the button's space in the layout; the checked
                // state follows isMuted.
                return new ViewProperties(incoming ? View.INVISIBLE : View.VISIBLE, null, call.isMuted());
            case R.id.button_hold:
                return new ViewProperties(active ? View.VISIBLE : View.INVISIBLE, null, call.isOnHold());
            case R.id.dtmf_button:
                return new ViewProperties(active ? View.VISIBLE : View.INVISIBLE);
            case R.id.menu_button:
                // the conference's video settings
                return new ViewProperties(active && call.isVccsCall() ? View.VISIBLE : View.GONE);
            case R.id.call_screen_recording_icon:
                // the line records no calls, so there is never a recording to show
                return new ViewProperties(View.GONE);
            default:
                return null;
        }
    }

    @Override
    public void onButtonClicked(@IdRes int id) {
        CallInfo call = getCall();
        if (call == null) {
            return;
        }
        switch (id) {
            case R.id.call_screen_hangup:
                mControllers.phone.hangUp(call.getCallId());
                break;
            case R.id.button_hold:
                // Both toggles send the opposite of the current flag, e.g. a held call gets
                // hold(id, false). The views show the new flag on their next getViewProperties
                // request.
                mControllers.phone.hold(call.getCallId(), !call.isOnHold());
                break;
            case R.id.button_mute:
                mControllers.phone.mute(call.getCallId(), !call.isMuted());
                break;
            default:
                break;
        }
    }

    public void sendDtmf(String digits) {
        CallInfo call = getCall();
        if (call != null) {
            mControllers.phone.sendDtmf(call.getCallId(), digits);
        }
    }
}
