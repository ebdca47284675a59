package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.presenters.CallPhoneScreenPresenter;

/**
 * The DTMF keypad: the call screen with the keypad in place of its controls. Each key sends its
 * digit to the call, and the digits show where the name was.
 */
public class DialerDtmfScreen extends CallPhoneScreen<CallPhoneScreenPresenter> {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the call controls; the keypad takes their place.
        mCallPanelContainer.setVisibility(View.GONE);
        ViewGroup keypad = getView().findViewById(R.id.call_screen_dtmf_keypad);
        keypad.setVisibility(View.VISIBLE);
        // Each child of the keypad must be a ViewGroup row; any other view there fails the cast.
        for (int row = 0; row < keypad.getChildCount(); row++) {
            ViewGroup keys = (ViewGroup) keypad.getChildAt(row);
            for (int key = 0; key < keys.getChildCount(); key++) {
                // Key clicks reach this screen's onClick, as the call screen's buttons do.
                keys.getChildAt(key).setOnClickListener(this);
            }
        }
    }

    /**
     * The call screen below goes on with the same presenter.
     */
    @Override
    public void destroyPresenter() {
    }
}
