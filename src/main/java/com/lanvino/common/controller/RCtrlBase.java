/*
 * Base of each controller: it keeps the Android context, an observer list that subclasses notify
 * through notifyObserver, and the IController given at start, through which a subclass reaches
 * other controllers. The lifecycle hooks are empty, so a subclass overrides only those it needs;
 * one that overrides onStartCtrl must call super, or getController stays null. Coordinated events
 * are handled here, and only the toast type has an effect.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.disposables.Disposable;

/**
 * A controller: its actions (E) for callers, its observers (O), and the steps Controller takes it
 * through: onStartCtrl, onStackManagerInitialized, onReadyCtrl, then onDetach and onDestroyCtrl.
 */
public abstract class RCtrlBase<O, E> {

    private final Context mContext;
    /**
     * The same delegate is the IObservable handed out by getObservable and the target of
     * notifyObserver, so observers added through the one hear every notification sent through the
     * other.
     */
    private final SyncObservableDelegate<O> mObservers = new SyncObservableDelegate<>();
    private IController mController;

    public RCtrlBase(@NonNull Context context) {
        mContext = context;
    }

    public void onStartCtrl(IController aController) {
        mController = aController;
    }

    public void onStackManagerInitialized(@NonNull SipStackManager aSipStackMgr) {
    }

    public void onReadyCtrl() {
    }

    public void onDetach() {
    }

    public void onDestroyCtrl() {
    }

    public void switchStorage(boolean reloadData) {
    }

    public abstract E getEvents();

    public IObservable<O> getObservable() {
        return mObservers;
    }

    protected IController getController() {
        return mController;
    }

    protected Context getContext() {
        return mContext;
    }

    protected void notifyObserver(INotificationAction<O> action) {
        mObservers.notifyObservers(action);
    }

    /**
     * Accepts null and already disposed subscriptions, so a controller can release one that never
     * started.
     */
    protected void dispose(@Nullable Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Events for the app as a whole rather than for this controller's observers.
     */
    protected void sendCoordinatedEvent(CoordinatedEventType type, Bundle data) {
        if (type == CoordinatedEventType.SHOW_TOAST_EVENT) {
            // Posting to the main looper lets any thread ask for a toast, since a Toast needs a
            // looper thread; the bundle's SHOW_TOAST_KEY text is read only when the posted task
            // runs.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(mContext, data.getString("SHOW_TOAST_KEY"), Toast.LENGTH_LONG).show());
        }
    }
}
