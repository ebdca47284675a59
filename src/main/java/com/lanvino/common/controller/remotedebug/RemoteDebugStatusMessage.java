package com.lanvino.common.controller.remotedebug;

/**
 * A remote debugging status change: what it is about, and whether the status bar shows it.
 */
public class RemoteDebugStatusMessage {

    /**
     * REMOTE_DEBUG is the only category there is.
     */
    public enum ECategory {
        REMOTE_DEBUG
    }

    private final ECategory mCategory;
    private final boolean mNotifBar;

    public RemoteDebugStatusMessage(ECategory category, boolean notifBar) {
        mCategory = category;
        mNotifBar = notifBar;
    }

    public ECategory getCategory() {
        return mCategory;
    }

    public boolean getNotifBar() {
        return mNotifBar;
    }
}
