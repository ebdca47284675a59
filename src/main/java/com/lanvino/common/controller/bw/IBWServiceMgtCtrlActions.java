package com.lanvino.common.controller.bw;

/**
 * Actions of BWServiceMgtCtrl, which implements them itself.
 */
public interface IBWServiceMgtCtrlActions {

    /**
     * Loads the BroadWorks data again, after the credentials changed.
     */
    void reloadAllBroadWorksData();
}
