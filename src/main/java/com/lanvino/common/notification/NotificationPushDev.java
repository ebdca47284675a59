/*
 * Listens for account push state changes and, while the AlertAllPushActivity setting is on, writes
 * a push-status entry of the DevPushAccStatus type into the shared NotificationHelper parameters.
 * Each status value is first mapped to a string resource. The parameters are then written under a
 * lock on the shared params object, and the builder and create steps run inside that same lock.
 * The lifecycle overrides and the other two push callbacks are empty, so a status change is the
 * only event here that does any work.
 */
package com.lanvino.common.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

/**
 * Fills the shared parameters of a status-bar notice for each account push state change, only
 * while the AlertAllPushActivity setting is on; its builder is null and createNotification does
 * nothing, so no notice is posted.
 */
public class NotificationPushDev extends AbstractNotification implements IPushCtrlObserver {

    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final Controller mController;

    /**
     * Package-private, so only code in this package can create it. The constructor stores its
     * arguments and registers with nothing, so whoever attaches it as a push observer must also
     * detach it.
     */
    NotificationPushDev(Context appContext, Controller controller,
            NotificationManagerCompat notificationManager) {
        mAppContext = appContext;
        mNotificationManager = notificationManager;
        mController = controller;
    }

    @Override void setupNotification() {

    }

    @Override void createNotificationChannel() {

    }

    @Override NotificationCompat.Builder createNotificationBuilder() {
        return null;
    }

    @Override void createNotification(NotificationCompat.Builder notificationBuilder) {

    }

    @Override void addActionButtons(NotificationCompat.Builder notificationBuilder) {

    }

    @Override void handleAction(Intent intent) {

    }

    @Override void destroy() {

    }

    /**
     * The setting is read on every call rather than cached, so toggling AlertAllPushActivity takes
     * effect on the next status change without any settings observer.
     */
    @Override public void onStrettoAccountStatusChange(Account account, EStrettoAccountStatus status) {
        if (Settings.get(mAppContext).getBool(ESetting.AlertAllPushActivity)) {
            int statusString;

            // Any status not listed falls back to the unknown-status text, so a new enum value
            // still gets a text.
            switch (status) {
                case StrettoAccountCreated:
                    statusString = R.string.tFcmRequestUpdateAcc;
                    break;

                case StrettoAccountPushRegistered:
                    statusString = R.string.tSubscribeFromPush;
                    break;

                case StrettoAccountDeleted:
                    statusString = R.string.tFcmRequestDeleteAcc;
                    break;

                case StrettoAccountPushUnregistered:
                    statusString = R.string.tUnsubscribeFromPush;
                    break;

                default:
                    statusString = R.string.tUnknownAccPushStatus;
            }

            // Locks the shared params object because other notifiers write the same static fields,
            // and the write and the create steps must not interleave with theirs. The ID passed is
            // the DevPushAccStatus ordinal, one fixed value for every account.
            synchronized (NotificationHelper.mNotificationParams) {
                NotificationHelper.updateNotificationParams(NotificationParams.ENotificationType.DevPushAccStatus.ordinal(),
                        R.drawable.ic_stat_notify_push,
                        null,
                        mAppContext.getString(R.string.tStatusBarNotification),
                        mAppContext.getString(statusString),
                        null,
                        -1,
                        "NOTIFICATION_REGISTERED_ACCOUNT",
                        NotificationParams.ENotificationType.DevPushAccStatus,
                        null,
                        false,
                        0,
                        System.currentTimeMillis());


                // createNotificationBuilder returns null and createNotification ignores it, so
                // nothing is posted.
                NotificationCompat.Builder builder = createNotificationBuilder();
                createNotification(builder);
            }
        }
    }

    /**
     * Push test results and push shutdown are ignored here.
     */
    @Override public void onPushTestStatus(boolean fcmEnabled, String error) {}

    @Override public void onPushInitiatedShutdown() {}
}
