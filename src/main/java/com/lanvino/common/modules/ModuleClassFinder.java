package com.lanvino.common.modules;

import com.lanvino.voip.service.BriaVoipService;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.main.MainActivity;

/**
 * The classes of this app's activities and service, for intents.
 */
public class ModuleClassFinder {

    /**
     * One shared instance; the class holds no state.
     */
    public static final ModuleClassFinder instance = new ModuleClassFinder();

    public static ModuleClassFinder getInstance() {
        return instance;
    }

    /**
     * Intents start these classes, so a renamed activity or service changes here.
     */
    public Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    public Class<?> getCallActivityClass() {
        return CallActivity.class;
    }

    public Class<?> getServiceClass() {
        return BriaVoipService.class;
    }
}
