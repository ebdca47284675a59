package com.lanvino.voip.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.notification.NotificationsHandler;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.voip.LanvinoApplication;

import io.reactivex.Observable;

/**
 * The app's service, started with the app: it keeps the notifications and receives the actions
 * chosen on them.
 */
public class BriaVoipService extends Service {

    /**
     * Null before onCreate and again after onDestroy, so callers of get() must check it.
     */
    private static BriaVoipService sInstance;

    private NotificationsHandler mNotificationsHandler;

    /**
     * @return the running service, null when it is not running
     */
    @Nullable
    public static BriaVoipService get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Reads the application's controller, which the application sets before it starts this
        // service.
        mNotificationsHandler = new NotificationsHandler(this,
                Observable.just(((LanvinoApplication) getApplication()).controller),
                NotificationManagerCompat.from(this));
        mNotificationsHandler.notifyServiceAvailable(this);
        // A service started in the foreground must show its notification at once.
        mNotificationsHandler.createTemporaryStatus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, and an intent without an
        // action has nothing to handle.
        if (intent != null && intent.getAction() != null) {
            mNotificationsHandler.handleActions(intent);
        }
        // The system restarts the service after killing it, with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The handler is destroyed while the instance is still set, and get() returns null only
        // after that.
        mNotificationsHandler.destroy();
        sInstance = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    /**
     * Brings the call screen forward.
     *
     * @param origin what asked for it
     */
    public void showCallUi(String origin) {
        Intent intent = new Intent(this, ModuleClassFinder.instance.getCallActivityClass());
        intent.setAction(GlobalConstants.INTENT_ACTION_ACTIVE_CALL);
        intent.putExtra(GlobalConstants.EXTRA_INTENT_SOURCE, origin);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP brings a running call
        // activity forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
