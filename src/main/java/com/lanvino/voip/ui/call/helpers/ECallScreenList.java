package com.lanvino.voip.ui.call.helpers;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * The call activity's screens; one without a class is not part of this build.
 */
public enum ECallScreenList implements IScreenEnum {
    DIALER_DTMF(null);

    private final Class<? extends AbstractScreen<?>> mScreenClass;

    ECallScreenList(Class<? extends AbstractScreen<?>> screenClass) {
        mScreenClass = screenClass;
    }

    @Override
    public Class<? extends AbstractScreen<?>> getScreenClass() {
        return mScreenClass;
    }
}
