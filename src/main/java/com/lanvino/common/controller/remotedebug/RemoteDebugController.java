package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * The remote debugging session, one for the app; its observers hear its status changes.
 */
public class RemoteDebugController {

    /**
     * Built with the class, so getInstance needs no lock and always returns the same object.
     */
    private static final RemoteDebugController sInstance = new RemoteDebugController();

    private final SyncObservableDelegate<IRemoteDebugCtrlObserver> mObservers = new SyncObservableDelegate<>();

    public static RemoteDebugController getInstance() {
        return sInstance;
    }

    public IObservable<IRemoteDebugCtrlObserver> getObservable() {
        return mObservers;
    }
}
