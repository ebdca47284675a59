package com.lanvino.common.controller.commlog;

/**
 * Receives the number of unread missed calls each time the missed call list changes.
 */
public interface ICommLogCtrlObserver {

    /**
     * @param count the unread missed calls now
     */
    void onMissedCallListUpdated(int count);
}
