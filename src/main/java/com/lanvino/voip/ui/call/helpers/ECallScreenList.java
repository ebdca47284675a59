/*
 * Pairs each call screen with the screen class the UI framework creates for it; CallActivity opens
 * CALL as its root.
 */
package com.lanvino.voip.ui.call.helpers;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.call.screens.CallPhoneScreen;
import com.lanvino.voip.ui.call.screens.DialerDtmfScreen;
import com.lanvino.voip.ui.call.vccs.VccsVideoSettingsScreen;
import com.lanvino.voip.ui.main.im.CannedImScreen;

/**
 * The call activity's screens; one without a class is not part of this build.
 */
public enum ECallScreenList implements IScreenEnum {
    /**
     * Passed as a raw Class with unchecked warnings suppressed, so the generic bound is not
     * checked at compile time; DIALER_DTMF is passed without this cast.
     */
    @SuppressWarnings("unchecked")
    CALL((Class) CallPhoneScreen.class),
    @SuppressWarnings("unchecked")
    CANNED_IM((Class) CannedImScreen.class),
    DIALER_DTMF(DialerDtmfScreen.class),
    @SuppressWarnings("unchecked")
    VCCS_VIDEO_SETTINGS((Class) VccsVideoSettingsScreen.class);

    private final Class<? extends AbstractScreen<?>> mScreenClass;

    ECallScreenList(Class<? extends AbstractScreen<?>> screenClass) {
        mScreenClass = screenClass;
    }

    @Override
    public Class<? extends AbstractScreen<?>> getScreenClass() {
        return mScreenClass;
    }
}
