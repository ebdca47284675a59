package com.lanvino.voip.ui.call;

import android.os.Bundle;
import android.view.View;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;

/**
 * The call activity: the call screens, without a toolbar. It is opened with the
 * com.lanvino.voip.action.ACTIVE_CALL action, and closes when the last call ends.
 */
public class CallActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done after super.onCreate, which has to set up the toolbar first.
        getToolbar().setVisibility(View.GONE);
    }

    @Override
    protected IScreenEnum getRootScreen() {
        // The screen every call activity opens on; the others in ECallScreenList are opened from
        // it.
        return ECallScreenList.CALL;
    }

    @Override
    public boolean isCallActivity() {
        return true;
    }
}
