/*
 * Creates and coordinates the app's notification objects once a controller arrives, and runs their
 * setup when both the service and that initialization are in place. Controller emissions are
 * handled on the main thread: each one builds every notifier, shares the service reference and
 * creates every channel. Setup requests from service arrival, initialization and locale changes go
 * through a subject sampled every 500 milliseconds, and setupNotifications then runs on an io
 * thread. Two atomic flags decide whether service arrival or initialization sends the first
 * request. destroy disposes both subscriptions before tearing down the notifiers.
 */
package com.lanvino.common.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationsHandler implements ISettingsObserver, INotificationsHandler {
    private static final String TAG = "NotificationsHandler";

    private Context mAppContext;
    private NotificationStatus mNotificationStatus;

    private NotificationCallLog mNotificationCallLog;
    private NotificationVM mNotificationVM;
    private NotificationBuddyRequest mNotificationBuddyRequest;
    private NotificationCallReminder mNotificationCallReminder;
    private NotificationRemoteDebug mNotificationRemoteDebug;
    private NotificationInCall mNotificationInCall;
    private NotificationIncomingCall mNotificationIncomingCall;
    private NotificationMessages mNotificationMessages;

    /**
     * A weak reference, so this handler does not keep the service alive. getService returns null
     * once the service has been collected.
     */
    private WeakReference<Service> mServiceInstance;

    /**
     * Starts as true and is re-read from the helper when the controller arrives and whenever the
     * setting changes.
     */
    private boolean mIsNotificationsEnabled = true;
    private Settings mSettings;

    private final NotificationManagerCompat mNotificationManager;

    /**
     * Set once the first service is stored. When the controller arrives, the main-thread callback
     * reads it to decide whether that arrival should request setup.
     */
    private AtomicBoolean mServiceAvailable = new AtomicBoolean(false);
    /**
     * Set only after every notifier has been built and has created its channel. destroy and
     * notifyServiceAvailable check it before touching the notifiers.
     */
    private AtomicBoolean mInitializationComplete = new AtomicBoolean(false);
    private final Set<ESetting> mObservedSettings = EnumSet.of(
            ESetting.NotificationsEnabled);

    /**
     * Every setup request goes through this subject, so a burst of requests is sampled into at
     * most one setupNotifications call per 500 ms window.
     */
    private Subject<Object> mObservableSetupCalled = PublishSubject.create();

    private Disposable mControllersDisposable;
    private Disposable mSetupDisposable;

    public NotificationsHandler(@NonNull Context appContext,
            @NonNull Observable<Controller> observableController,
            NotificationManagerCompat notificationManager) {
        mAppContext = appContext.getApplicationContext();
        mNotificationManager = notificationManager;
        // Built here, unlike the other notifiers, so it already exists before a controller arrives
        // and setService can hand it the service early.
        mNotificationStatus = new NotificationStatus(mAppContext, mNotificationManager);

        // Runs on the main thread for each emitted controller. An error in the stream is only
        // logged, which leaves the initialization flag false, so destroy skips tearing down the
        // notifiers.
        mControllersDisposable = observableController
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(controller -> {

                    // Initializing variables first
                    mSettings = Settings.get(appContext);
                    mIsNotificationsEnabled = NotificationHelper.checkNotificationsEnabled(mAppContext);
                    // Setting up settings's event observers
                    mSettings.attachWeakObserver(NotificationsHandler.this, mObservedSettings);

                    // Instantiating notification classes
                    mNotificationCallLog = new NotificationCallLog(mAppContext,
                            controller,
                            mNotificationManager);

                    mNotificationVM = new NotificationVM(mAppContext,
                            controller,
                            mNotificationManager);

                    mNotificationBuddyRequest = new NotificationBuddyRequest(mAppContext,
                            controller,
                            mNotificationManager);

                    mNotificationRemoteDebug = new NotificationRemoteDebug(mAppContext,
                            controller,
                            mNotificationManager);

                    mNotificationCallReminder = new NotificationCallReminder(mAppContext,
                            controller,
                            mNotificationManager);

                    mNotificationInCall = new NotificationInCall(mAppContext,
                            controller,
                            mNotificationManager);
                    // A service that became available before the controller is shared now.
                    if (mServiceInstance != null) {
                        mNotificationInCall.setService(mServiceInstance);
                    }

                    mNotificationIncomingCall = new NotificationIncomingCall(mAppContext,
                            controller,
                            mNotificationManager);

                    mNotificationStatus.setController(controller);

                    mNotificationMessages = new NotificationMessages(mAppContext,
                            controller,
                            mNotificationManager);

                    // Creating notification channels
                    mNotificationCallLog.createNotificationChannel();
                    // NotificationVM already created its channel in its constructor, so this call
                    // repeats the delete and create.
                    mNotificationVM.createNotificationChannel();
                    mNotificationBuddyRequest.createNotificationChannel();
                    mNotificationCallReminder.createNotificationChannel();
                    mNotificationRemoteDebug.createNotificationChannel();
                    mNotificationInCall.createNotificationChannel();
                    mNotificationIncomingCall.createNotificationChannel();
                    mNotificationStatus.createNotificationChannel();
                    mNotificationMessages.createNotificationChannel();

                    // Setting up notifications is only requested here if the service
                    // was already available before initialization finished.
                    if (mServiceAvailable.get()) {
                        // Throttling
                        mObservableSetupCalled.onNext(new Object());
                    }
                    // Set flag to true so the class knows that the initialization is complete
                    mInitializationComplete.set(true);
                }, e -> {
                    Log.e(TAG, "NotificationsHandler: Failed to load controllers", e);
                });

        // sample emits only the latest request in each 500 ms window on the computation scheduler
        // and emits nothing for a window without requests. For example, three requests 100 ms
        // apart produce one setup at the next tick. setupNotifications then runs on an io thread,
        // off the main thread.
        mSetupDisposable = mObservableSetupCalled
                .sample(500, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribe(c -> {
                    setupNotifications();
                }, throwable -> Log.e(TAG, "Throwable " + throwable.getMessage()));
    }

    @Override
    public void destroy() {
        Log.d(TAG, "die: Destroying NotificationHandler");

        // Disposing the controller stream first stops a controller that arrives late from building
        // notifiers during teardown.
        if(mControllersDisposable != null && !mControllersDisposable.isDisposed()) {
            mControllersDisposable.dispose();
            mControllersDisposable = null;
        }

        if(mSetupDisposable != null && !mSetupDisposable.isDisposed()) {
            mSetupDisposable.dispose();
            mSetupDisposable = null;
        }

        // mSettings and the notification objects exist only once the controller has arrived and
        // they were all built.
        NotificationHelper.cancelNotifications(mNotificationManager);
        if (!mInitializationComplete.get()) {
            return;
        }

        // Detaching before destroying the notifiers stops a NotificationsEnabled change from
        // cancelling notices partway through teardown.
        mSettings.detachObserver(this);

        mNotificationCallLog.destroy();
        mNotificationVM.destroy();
        mNotificationBuddyRequest.destroy();
        mNotificationCallReminder.destroy();
        mNotificationRemoteDebug.destroy();
        mNotificationInCall.destroy();
        mNotificationIncomingCall.destroy();
        mNotificationStatus.destroy();
        mNotificationMessages.destroy();

        Log.d(TAG, "die: Destroyed NotificationHandler");
    }

    @Override
    public void onSettingsChanged(Set<ESetting> keys) {
        // Turning the setting on only updates the flag. Notices come back through later setup runs
        // or new events.
        if (keys.contains(ESetting.NotificationsEnabled)) {
            // Re-read through the helper, which reads the NotificationsEnabled setting.
            mIsNotificationsEnabled = NotificationHelper.checkNotificationsEnabled(mAppContext);
            if (!mIsNotificationsEnabled) {
                // Cancel the existing ones
                NotificationHelper.cancelNotifications(mNotificationManager);
            }
        }
    }

    @Override
    public void notifyServiceAvailable(@NonNull Service service) {
        // Saving the service reference
        setService(service);
        // Before initialization completes, no request is sent here. The controller callback sends
        // it instead once it sees mServiceAvailable set.
        if (mInitializationComplete.get()) {
            // The notification classes have been created, so the notifications can be set up now.
            mObservableSetupCalled.onNext(new Object());
        }
    }

    /**
     * Stores the service reference and shares it with the notifications that need it.
     * Only the first call takes effect.
     */
    public void setService(@NonNull Service service) {
        // Later calls are ignored, even with a different service, so the first service stays
        // stored until it is garbage collected.
        if (!mServiceAvailable.get()) {
            mServiceAvailable.set(true);
            mServiceInstance = new WeakReference<>(service);

            // Null until the controller arrives; mNotificationInCall then gets the service when it
            // is built.
            if (mNotificationStatus != null) {
                // Sharing the service reference
                mNotificationStatus.setService(mServiceInstance);
            }
            if (mNotificationInCall != null) {
                mNotificationInCall.setService(mServiceInstance);
            }
        }
    }

    @Nullable
    private Service getService() {
        return mServiceInstance == null ? null : mServiceInstance.get();
    }

    @Override
    public void setupNotifications() {
        // Checked on every run, so setups sampled after the master switch is turned off do
        // nothing.
        if (!NotificationHelper.checkNotificationsEnabled(mAppContext)) {
            // All notifications are disabled
            return;
        }

        Service service = getService();
        // Below API 26, the service leaves the foreground and its foreground notice is removed by
        // stopForeground(true) before the notifiers set themselves up.
        if (service != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            service.stopForeground(true);
        }

        // The status and messages notifiers are set up first, then the rest. Several of these
        // overrides are empty, as in NotificationVM.
        mNotificationStatus.setupNotification();
        mNotificationMessages.setupNotification();
        mNotificationCallLog.setupNotification();
        mNotificationVM.setupNotification();
        mNotificationBuddyRequest.setupNotification();
        mNotificationCallReminder.setupNotification();
        mNotificationRemoteDebug.setupNotification();
        mNotificationInCall.setupNotification();
        mNotificationIncomingCall.setupNotification();
    }

    @Override
    public void onLocaleChanged() {
        // A locale change resends the setup request so notices are rebuilt with the new strings,
        // going through the same 500 ms sampling.
        mObservableSetupCalled.onNext(new Object());
    }

    @Override
    public void onOwnerChanged() {

    }

    @Override
    public void handleActions(Intent intent) {
        // Every notifier receives each intent and decides for itself whether it applies.
        // NotificationVM ignores all of them.
        mNotificationCallLog.handleAction(intent);
        mNotificationVM.handleAction(intent);
        mNotificationBuddyRequest.handleAction(intent);
        mNotificationCallReminder.handleAction(intent);
        mNotificationRemoteDebug.handleAction(intent);
        mNotificationInCall.handleAction(intent);
        mNotificationIncomingCall.handleAction(intent);
        mNotificationStatus.handleAction(intent);
        mNotificationMessages.handleAction(intent);
    }

    public void createTemporaryStatus() {
        // Reads NotificationsEnabled directly from Settings rather than through the helper used
        // elsewhere.
        if (Settings.get(mAppContext).getBool(ESetting.NotificationsEnabled)) {
            mNotificationStatus.createTemporaryStatus();
        }
    }
}
