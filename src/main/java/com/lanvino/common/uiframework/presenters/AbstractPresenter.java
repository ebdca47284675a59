/*
 * Base for screen logic: it gives subclasses the controllers, app resources and background
 * executors, and delivers events to whichever screen is subscribed. A host calls subscribe with a
 * screen and unsubscribe when that screen goes away. firePresenterEvent posts each event to the
 * main thread and looks for the subscribed screen only when the event runs. PermissionHelper, made
 * lazily through mLazy, checks a permission and asks through the subscribed screen when needed.
 * When the answer for that request code comes back, it runs the granted or denied work.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.ThreadExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A screen's logic. It outlives configuration changes of its screen, and sends the subscribed
 * screen events on the main thread.
 */
public abstract class AbstractPresenter {

    /**
     * Shared by all presenters. A cached pool reuses idle threads and creates new ones when none
     * are free, so heavy tasks never queue behind each other.
     */
    private static final ExecutorService sHeavyWork = Executors.newCachedThreadPool();

    protected final Controllers mControllers = Controllers.get();
    protected final Observables mObservables = Observables.get();
    /**
     * Lazy is an inner class, so its helpers are bound to this presenter and see its mScreen.
     */
    protected final Lazy mLazy = new Lazy();
    /**
     * Bound to the main looper, so events reach screens on the UI thread whichever thread fires
     * them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null while no screen is subscribed; both event delivery and PermissionHelper read it.
     */
    private AbstractScreen<?> mScreen;

    /**
     * Pairs an event type with its payload; both are fixed at construction.
     */
    private static class PresenterEvent implements IPresenterEvent<IPresenterEventTypeEnum, Object> {
        private final IPresenterEventTypeEnum mType;
        private final Object mData;

        PresenterEvent(IPresenterEventTypeEnum type, Object data) {
            mType = type;
            mData = data;
        }

        @Override
        public IPresenterEventTypeEnum getType() {
            return mType;
        }

        @Override
        public Object getData() {
            return mData;
        }
    }

    /**
     * Helpers made when first asked for.
     */
    public class Lazy {
        private PermissionHelper mPermissionHelper;

        /**
         * Created on the first call and reused afterwards, so all pending requests of this
         * presenter share one map.
         */
        public PermissionHelper getPermissionHelper() {
            if (mPermissionHelper == null) {
                mPermissionHelper = new PermissionHelper();
            }
            return mPermissionHelper;
        }
    }

    /**
     * Runs work that needs a permission once the user has granted it, asking through the
     * subscribed screen.
     */
    public class PermissionHelper implements IPermissionObserver {
        /**
         * Pending work keyed by request code: index 0 runs on grant, index 1 otherwise. A second
         * request with the same code replaces the earlier pair.
         */
        private final SparseArray<Runnable[]> mPending = new SparseArray<>();

        /**
         * There are three outcomes. If the permission is already granted, the granted work runs at
         * once. If there is no screen to ask through, the denied work runs at once. Otherwise the
         * pair is stored, this helper observes PermissionHandler, and the screen asks the user;
         * the answer arrives later in onPermissionRequest.
         */
        public void executeDependingOnPermissions(String permission, Runnable granted, Runnable denied, int requestCode, String rationale) {
            if (PermissionHandler.checkPermission(getContext(), permission)) {
                granted.run();
            } else if (mScreen == null) {
                denied.run();
            } else {
                mPending.put(requestCode, new Runnable[]{granted, denied});
                PermissionHandler.attachObserver(this);
                mScreen.requestPermission(permission, requestCode, rationale);
            }
        }

        @Override
        public void onPermissionRequest(String permission, int requestCode, String state) {
            // Request codes not pending here are ignored.
            Runnable[] work = mPending.get(requestCode);
            if (work != null) {
                // The entry is removed before its work runs, so one answer runs one piece of work
                // once. Any state other than "GRANTED" runs the denied work.
                mPending.remove(requestCode);
                work["GRANTED".equals(state) ? 0 : 1].run();
            }
        }
    }

    public Context getContext() {
        // Comes from the app graph rather than from the screen, so it still works while no screen
        // is subscribed.
        return BriaGraph.INSTANCE.getApplication();
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public String getString(int id) {
        return getContext().getString(id);
    }

    public String getString(int id, Object... args) {
        return getContext().getString(id, args);
    }

    /**
     * Lifecycle hooks for subclasses; all of them are empty here.
     */
    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void onSubscribe() {
    }

    public void onUnsubscribe() {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void subscribe(AbstractScreen<?> screen) {
        // The screen is set before onSubscribe, so the hook can already fire events to it or ask
        // for permissions through it.
        mScreen = screen;
        onSubscribe();
    }

    public void unsubscribe() {
        // Cleared before onUnsubscribe. After this, events still queued are dropped when they run,
        // and permission requests run their denied work at once.
        mScreen = null;
        onUnsubscribe();
    }

    protected void firePresenterEvent(IPresenterEventTypeEnum type) {
        firePresenterEvent(type, null, 0);
    }

    protected void firePresenterEvent(IPresenterEventTypeEnum type, Object data) {
        firePresenterEvent(type, data, 0);
    }

    /**
     * The event reaches the screen subscribed when it is delivered; with none, it is dropped.
     */
    protected void firePresenterEvent(IPresenterEventTypeEnum type, Object data, int delayMs) {
        PresenterEvent event = new PresenterEvent(type, data);
        // The event is posted even when the delay is 0, so it always arrives after the current
        // main-thread work. An event fired just before a screen re-subscribes can therefore reach
        // the new screen.
        mMainHandler.postDelayed(() -> {
            if (mScreen != null) {
                mScreen.onPresenterEvent(event);
            }
        }, delayMs);
    }

    protected void offloadLightWork(Runnable work) {
        // Light work goes to the app-wide scheduler; heavy work uses the shared cached pool below.
        ThreadExecutors.scheduleLightWork(work);
    }

    protected void offloadHeavyWork(Runnable work) {
        sHeavyWork.execute(work);
    }

    public boolean isWifiOnlyRegistration() {
        return mControllers.settings.getBool(ESetting.FeatureWifiOnlyRegistration);
    }

    public boolean noWiFiConnectivity() {
        // True for every connection type other than WIFI.
        return BriaGraph.INSTANCE.getNetworkModule().getConnectionType() != INetworkObserver.ENetworkType.WIFI;
    }

    public String getToolbarColor() {
        // A colour string from settings; screens decode it through Coloring when they colour the
        // toolbar.
        return mControllers.settings.getStr(ESetting.ColorNavBar);
    }
}
