/*
 * A controller whose single action reloads BroadWorks data by asking the BroadWorks contact
 * controller, reached through the IController given at start, to reload its contacts.
 */
package com.lanvino.common.controller.bw;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/**
 * Reloads the BroadWorks services' data: the enterprise directory.
 */
public class BWServiceMgtCtrl extends RCtrlBase<Object, IBWServiceMgtCtrlActions> implements IBWServiceMgtCtrlActions {

    public BWServiceMgtCtrl(@NonNull Context context) {
        super(context);
    }

    @Override
    public void reloadAllBroadWorksData() {
        // getController is null before onStartCtrl, so this works only once the controllers have
        // started.
        getController().getBWContactCtrl().getEvents().reloadContactData();
    }

    @Override
    public IBWServiceMgtCtrlActions getEvents() {
        return this;
    }
}
