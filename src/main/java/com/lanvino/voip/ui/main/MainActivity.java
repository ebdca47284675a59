package com.lanvino.voip.ui.main;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.main.misc.EScreenList;

/**
 * The launcher activity: the app's main screens.
 */
public class MainActivity extends AbstractActivity {

    @Override
    protected IScreenEnum getRootScreen() {
        return EScreenList.ROOT;
    }
}
