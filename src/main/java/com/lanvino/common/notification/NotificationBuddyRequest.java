/*
 * Keeps a single buddy-request notification in step with the presence controller's count of new
 * requests and with the buddy-request notification setting. Count changes arrive through
 * onBuddyRequestNumberChanged, and setting changes through the settings observer; both lead to
 * updateBuddySubscReqNotification. That method either fills the shared
 * NotificationHelper.mNotificationParams and posts a notification, or cancels it. Posting and
 * cancelling use the ordinal of XmppSubscRequest as the notification ID. destroy must be called to
 * detach both observers.
 */
package com.lanvino.common.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

import java.util.EnumSet;
import java.util.Set;

public class NotificationBuddyRequest extends AbstractNotification implements IPresenceCtrlObserver {
    private static final String TAG = "NotificationBuddyRequest";
    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final Controller mController;
    private final ISettingsObserver mSettingsObserver;
    /**
     * Cached copy of the setting; it is read in the constructor and refreshed by the settings
     * observer, and it gates every repost.
     */
    private boolean mNotificationsBuddyRequestEnabled;

    NotificationBuddyRequest(Context context, Controller controller, NotificationManagerCompat notificationManager) {
        mAppContext = context;
        mNotificationManager = notificationManager;
        mController = controller;

        mNotificationsBuddyRequestEnabled = mController.getSettingsCtrl().getEvents().getBool(ESetting.NotificationsBuddyRequestEnabled);
        // The presence observable holds this object only weakly, so the owner must keep a strong
        // reference for callbacks to keep arriving.
        mController.getPresenceCtrl().getObservable().attachWeakObserver(this);

        mSettingsObserver = new ISettingsObserver() {
            @Override
            public void onOwnerChanged() {
            }

            @Override
            public void onSettingsChanged(Set<ESetting> updatedSettings) {
                // Changes to NotificationsEnabled also reach this callback, but only a change to
                // the buddy-request setting triggers any action.
                if (updatedSettings.contains(ESetting.NotificationsBuddyRequestEnabled)) {
                    mNotificationsBuddyRequestEnabled = mController.getSettingsCtrl().getEvents().getBool(ESetting.NotificationsBuddyRequestEnabled);
                    if (mNotificationsBuddyRequestEnabled) {
                        // Enabling the setting shows the requests that are pending.
                        updateBuddySubscReqNotification(true);
                    } else {
                        // Disabling the setting removes any posted request notification straight
                        // away instead of waiting for the next count change.
                        mNotificationManager.cancel(NotificationParams.ENotificationType.XmppSubscRequest.ordinal());
                    }
                }
            }
        };

        // The observer is held as a field so that the weak registration stays alive and destroy
        // can detach the same instance.
        Settings.get(mAppContext).attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled, ESetting.NotificationsBuddyRequestEnabled));

        createNotificationChannel();
    }

    @Override
    void setupNotification() {
    }

    @Override
    void addActionButtons(NotificationCompat.Builder notification) {
    }

    @Override
    void handleAction(Intent intent) {
    }

    @Override
    void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the system service no channel is created, and the constructor carries on
        // regardless.
        if (notificationManager == null) {
            Log.e(TAG, "Notification manager is not created");
            return;
        }
        // Channels exist only from Android O; on older releases the builder's own sound and
        // vibration settings apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelTitle = mAppContext.getString(R.string.tNotificationChannelRequestsTitle);
            NotificationChannel notificationChannel = new NotificationChannel("requests_channel_id",
                    channelTitle,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    NotificationCompat.Builder createNotificationBuilder() {

        NotificationCompat.Builder notification = NotificationHelper.createNotificationBuilder(mAppContext, mController);

        // Auto-cancel removes the notification when the user taps it.
        notification.setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        if (NotificationHelper.mNotificationParams.soundVibration) {
            notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // Pattern: no delay, vibrate for 1000 ms, then pause for 1000 ms.
            notification.setVibrate(new long[]{0, 1000, 1000});
        }

        return notification;

    }

    @Override
    void createNotification(NotificationCompat.Builder notification) {
        Notification notif = notification.build();
        // Extra flags from the shared params are ORed onto the flags the builder has already set.
        notif.flags |= NotificationHelper.mNotificationParams.flags;

        // The notification is recorded in the active map only when posting reports success.
        if (NotificationHelper.postNotification(NotificationHelper.mNotificationParams.notificationID,
                notif,
                mNotificationManager)) {
            NotificationHelper.addToActiveMap();
        }
    }

    @Override
    void destroy() {
        Settings.get(mAppContext).detachObserver(mSettingsObserver);
        mController.getPresenceCtrl().getObservable().detachObserver(this);
    }

    @SuppressLint("StringFormatInvalid")
    private void updateBuddySubscReqNotification(boolean a_bNotification) {
        // Does nothing while the setting is off; the setting observer already cancelled the
        // notification when it was turned off.
        if (!mNotificationsBuddyRequestEnabled) {
            return;
        }

        int buddyRequestsNumber = mController.getPresenceCtrl().getEvents().getNewRequestsCount();

        // A count of 3 gives the plural text formatted with 3, and a count of 1 gives the singular
        // text; a count of 0, or a call with false, cancels.
        if (a_bNotification && buddyRequestsNumber > 0) {
            String notDescription = buddyRequestsNumber > 1 ? mAppContext.getString(R.string.tNewBuddyRequestMultiple, buddyRequestsNumber) : mAppContext.getString(R.string.tNewBuddyRequest);
            // The helper's params are static and shared, so the update and the build that reads
            // them run under one lock to keep another caller from changing them in between.
            synchronized (NotificationHelper.mNotificationParams) {
                NotificationHelper.updateNotificationParams(NotificationParams.ENotificationType.XmppSubscRequest.ordinal(),
                        R.drawable.ic_stat_notify_new_buddy,
                        null,
                        notDescription,
                        null,
                        null,
                        0,
                        "NOTIFICATION_NEW_BUDDY_REQUEST",
                        NotificationParams.ENotificationType.XmppSubscRequest,
                        null,
                        true,
                        0,
                        System.currentTimeMillis());
                createNotification(createNotificationBuilder());
            }
        } else {
            mNotificationManager.cancel(NotificationParams.ENotificationType.XmppSubscRequest.ordinal());
        }
    }

    /**
     * Left empty; this class reacts only to changes in the request count.
     */
    @Override
    public void onSubscriptionRequest() {

    }

    @Override
    public void onBuddyRequestNumberChanged(int buddyRequestNumber, int old) {
        // Any positive count reposts with the current count; a drop to zero from a positive count
        // cancels.
        if (buddyRequestNumber > 0) {
            updateBuddySubscReqNotification(true);
        } else if (old != 0) {
            updateBuddySubscReqNotification(false);
        }
    }

    @Override
    public void onPresenceUpdate(OwnPresence previousPresence, OwnPresence presence) {

    }

    @Override
    public void onRemoteEndPresenceChanged(String a_sUri, String a_sContact, EPresenceStatus a_ePresence, String a_sPrivateMessage) {

    }
}
