package com.lanvino.common.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.util.Log;

/**
 * Owns the reminders channel that call reminders are posted on.
 */
public class NotificationCallReminder extends AbstractNotification {
    private static final String TAG = "NotificationCallReminder";

    private final Context mAppContext;
    private final Controller mController;
    private final NotificationManagerCompat mNotificationManager;

    NotificationCallReminder(Context appContext, Controller controller, NotificationManagerCompat notificationManager) {
        mAppContext = appContext;
        mController = controller;
        mNotificationManager = notificationManager;
    }

    @Override
    void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(TAG, "Notification manager is not created");
            return;
        }
        // Channels exist from API 26 (O); older releases post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID exists only updates its name, so this may run more than
            // once.
            notificationManager.createNotificationChannel(new NotificationChannel(NotificationHelper.REMINDERS_CHANNEL_ID,
                    mAppContext.getString(R.string.tNotificationChannelRemindersTitle), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    NotificationCompat.Builder createNotificationBuilder() {
        return NotificationHelper.createNotificationBuilder(mAppContext, mController);
    }

    @Override
    void createNotification(NotificationCompat.Builder builder) {
        // The ID is read from NotificationHelper's shared parameters; the active map gains the
        // entry only when posting succeeds.
        if (NotificationHelper.postNotification(NotificationHelper.mNotificationParams.notificationID, builder.build(), mNotificationManager)) {
            NotificationHelper.addToActiveMap();
        }
    }

    /**
     * Reminders have no setup, buttons, action handling or teardown of their own.
     */
    @Override
    void setupNotification() {
    }

    @Override
    void addActionButtons(NotificationCompat.Builder builder) {
    }

    @Override
    void handleAction(Intent intent) {
    }

    @Override
    void destroy() {
    }
}
