/*
 * Keeps a single voicemail notice in step with the voicemail counts held by the accounts
 * controller. Account events and a settings observer both feed updateNewVoicemailNotification.
 * That method skips a count equal to the cached one, re-reads the MWI and unsolicited counts for
 * active and push-enabled accounts, and then either cancels the notice or fills the shared
 * NotificationHelper parameters and posts them. The cached count and the voicemail-enabled flag
 * are the state shared between the settings callback and the account callbacks. The channel is
 * created in the constructor, and destroy must be called to detach both observers.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

import java.util.EnumSet;
import java.util.Set;

public class NotificationVM extends AbstractNotification implements IAccountsCtrlObserver {
    private static final String TAG = "NotificationVM";

    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final Controller mController;
    private final IAccountsCtrlActions mAccountsC;
    /**
     * Last count acted on. It starts at 0 and may be -1 when a mailbox cannot report its count.
     * Each new count is compared with it so that repeats are skipped.
     */
    private int mNewVoicemailCount;
    /**
     * Cached copy of NotificationsVoicemailEnabled, read in the constructor and refreshed only by
     * the settings observer. The account callbacks check it before recounting.
     */
    private boolean mIsNotificationsVoicemailEnabled;

    /**
     * Kept in a field so that destroy can detach the same instance that was attached.
     */
    private final ISettingsObserver mSettingsObserver;

    NotificationVM(Context appContext, Controller controller,
            NotificationManagerCompat notificationManager) {
        mNewVoicemailCount = 0;
        mAppContext = appContext;
        mAccountsC = controller.getAccountsCtrl().getEvents();
        mNotificationManager = notificationManager;
        mController = controller;
        mIsNotificationsVoicemailEnabled = mController.getSettingsCtrl().getEvents()
                .getBool(ESetting.NotificationsVoicemailEnabled);

        // This registration stays in place until destroy detaches it, so account events keep
        // arriving until then.
        mController.getAccountsCtrl()
                .getObservable()
                .attachWeakObserver(this);

        mSettingsObserver = new ISettingsObserver() {
            @Override public void onSettingsChanged(Set<ESetting> keys) {
                if (keys.contains(ESetting.NotificationsVoicemailEnabled)) {
                    mIsNotificationsVoicemailEnabled = mController.getSettingsCtrl().getEvents()
                            .getBool(ESetting.NotificationsVoicemailEnabled);
                    if (mIsNotificationsVoicemailEnabled) {
                        // The cached count was reset when the notice was cancelled, so turning the
                        // setting back on reposts it.
                        updateNewVoicemailNotification(
                                mAccountsC.getVMCountForAllMwiSubscribedActiveAccounts());
                    }
                    else {
                        mNotificationManager.cancel(NotificationParams.ENotificationType.VoiceMail.ordinal());
                        mNewVoicemailCount = 0;
                    }
                }
            }

            @Override
            public void onOwnerChanged() {

            }
        };

        // Also registered for NotificationsEnabled, but the callback above reacts only to
        // NotificationsVoicemailEnabled. The master switch is handled by NotificationsHandler,
        // which cancels all notices.
        Settings.get(mAppContext)
                .attachWeakObserver(mSettingsObserver, EnumSet.of(
                        ESetting.NotificationsEnabled,
                        ESetting.NotificationsVoicemailEnabled));

        // NotificationsHandler calls createNotificationChannel again after building this object,
        // so the channel code runs twice for each controller.
        createNotificationChannel();
    }

    @Override public void destroy() {
        mController.getAccountsCtrl().getObservable().detachObserver(this);
        Settings.get(mAppContext).detachObserver(mSettingsObserver);
    }

    /**
     * @param newVoicemailCount -1 if we can't know exact number of voicemails (bria sip vm).
     */
    private void updateNewVoicemailNotification(int newVoicemailCount) {
        Log.d(TAG, "VM status changed");
        // A count equal to the cached one ends the update, so a caller must pass a different value
        // to repost. For example, a count staying at 3 posts nothing, while 3 followed by 4
        // reposts. The first call with 0 also returns here, because the cache starts at 0.
        if (mNewVoicemailCount == newVoicemailCount)
            return;

        mNewVoicemailCount = newVoicemailCount;
        // The argument is used only for the equality test and the -1 check. The counts shown in
        // the notice are re-read from the accounts controller here.
        int MWIVMCountForActiveAccounts = mAccountsC.getVMCountForAllMwiSubscribedActiveAccounts();
        boolean isThereVMForActiveAccounts = mAccountsC.isThereVMForActiveAccounts();
        boolean isThereUnsolicitedVMForActiveAccounts =
                mAccountsC.isThereUnsolicitedVMForActiveAccounts();
        int unsolicitedVMCountForActiveAccounts =
                mAccountsC.getUnsolicitedVMCountForAllActiveAccounts();

        boolean isThereVMForPushEnabledAccounts = mAccountsC.isThereVMForPushEnabledAccounts();
        int MWIVMCountForPushEnabledAccounts =
                mAccountsC.getVMCountForAllMwiSubscribedPushEnabledAccounts();
        boolean isThereUnsolicitedVMForPushEnabledAccounts =
                mAccountsC.isThereUnsolicitedVMForPushEnabledAccounts();
        int unsolicitedVMCountForPushEnabledAccounts =
                mAccountsC.getUnsolicitedVMCountForAllPushEnabledAccounts();

        String message;

        // Push-enabled counts are added to the active ones whenever either push flag is set.
        // Example: active MWI 2, push-enabled MWI 1 and no unsolicited messages give an MWI total
        // of 3, and the message is tMultipleVoiceMessages formatted with 3.
        if (isThereVMForPushEnabledAccounts || isThereUnsolicitedVMForPushEnabledAccounts) {
            MWIVMCountForActiveAccounts +=  MWIVMCountForPushEnabledAccounts;
            unsolicitedVMCountForActiveAccounts += unsolicitedVMCountForPushEnabledAccounts;
        }

        // When neither account group has voicemail of either kind, the notice is cancelled. The
        // cached count still keeps the new value, so a repeat of that count is skipped.
        if (!isThereVMForActiveAccounts && !isThereUnsolicitedVMForActiveAccounts
                && !isThereVMForPushEnabledAccounts
                && !isThereUnsolicitedVMForPushEnabledAccounts) {
            mNotificationManager.cancel(NotificationParams.ENotificationType.VoiceMail.ordinal());
        } else {
            // The unknown-count text takes precedence over any counts. When both kinds are
            // positive, their sum is shown; otherwise the one positive kind is shown, using the
            // single-message text for exactly 1. If flags are set but both totals are 0 or less,
            // the single-message text is used.
            if (newVoicemailCount == -1) {
                message = mAppContext.getString(R.string.tUndefinedNumberOfVoiceMessage);
            } else if (MWIVMCountForActiveAccounts > 0 && unsolicitedVMCountForActiveAccounts > 0) {
                message = String.format(mAppContext.getString(R
                                .string.tMultipleVoiceMessages),
                        (unsolicitedVMCountForActiveAccounts + MWIVMCountForActiveAccounts));
            } else if (MWIVMCountForActiveAccounts > 0) {
                if (MWIVMCountForActiveAccounts == 1) {
                    message = mAppContext.getString(R.string.tSingleVoiceMessage);
                } else {
                    message = String.format(mAppContext
                            .getString(R
                                    .string.tMultipleVoiceMessages), MWIVMCountForActiveAccounts);
                }
            } else if (unsolicitedVMCountForActiveAccounts > 0) {
                if (unsolicitedVMCountForActiveAccounts == 1) {
                    message = mAppContext.getString(R.string.tSingleVoiceMessage);
                } else {
                    message = String.format(mAppContext
                            .getString(R
                                    .string.tMultipleVoiceMessages),
                            unsolicitedVMCountForActiveAccounts);
                }
            } else {
                message = mAppContext.getString(R.string.tSingleVoiceMessage);
            }

            // The write and the create call share one lock on the static params.
            // createNotification reads those params back, and another notifier could otherwise
            // replace them in between. The numeric argument is the summed MWI count, not the
            // combined total shown in the text.
            synchronized (NotificationHelper.mNotificationParams) {
                NotificationHelper.updateNotificationParams(NotificationParams.ENotificationType.VoiceMail.ordinal(),
                        R.drawable.ic_stat_notify_vm,
                        null,
                        mAppContext.getString(R.string.tStatusBarNotification),
                        message,
                        null,
                        MWIVMCountForActiveAccounts,
                        "NOTIFICATION_VOIP_VOICE_MAIL",
                        NotificationParams.ENotificationType.VoiceMail,
                        null,
                        false,
                        0,
                        System.currentTimeMillis());


                NotificationCompat.Builder builder = createNotificationBuilder();
                createNotification(builder);
            }
        }
    }

    @Override
    public NotificationCompat.Builder createNotificationBuilder() {
        return NotificationHelper.createNotificationBuilder(mAppContext, mController);
    }

    @Override
    public void createNotification(NotificationCompat.Builder notificationBuilder) {
        // Builds the notification from the builder the helper made from the current shared params,
        // then ORs their flags onto it. Callers must hold the params lock so that the flags and
        // the ID belong to the same update.
        Notification notification = notificationBuilder.build();
        notification.flags |= NotificationHelper.mNotificationParams.flags;
        // Only a notice the helper reports as posted is recorded in the active map.
        if (NotificationHelper.postNotification(NotificationHelper.mNotificationParams.notificationID,
                notification,
                mNotificationManager)) {
            NotificationHelper.addToActiveMap();
        }
    }

    @Override
    void createNotificationChannel() {
        android.app.NotificationManager systemNotificationManager =
                (android.app.NotificationManager) mAppContext.getSystemService(Context
                        .NOTIFICATION_SERVICE);
        // getSystemService may return null; in that case nothing is created and the method only
        // logs.
        if (systemNotificationManager == null) {
            Log.e(TAG, "Notification manager is not created");
            return;
        }

        // Notification channels exist only from API 26 (O); older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Deleting the old id first leaves only the updated channel registered. The delete
            // runs on every call, including when the old channel is already gone.
            systemNotificationManager.deleteNotificationChannel(
                    "voice_mail_channel_id");

            CharSequence name = mAppContext.getString(R.string
                    .tNotificationChannelVoiceMailsTitle);
            // Low importance, together with no vibration and a null sound, keeps voicemail notices
            // silent.
            int importance = android.app.NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(
                    "voice_mail_channel_id_updated", name, importance);
            channel.enableVibration(false);

            // no sound for this channel
            channel.setSound(null, channel.getAudioAttributes());

            systemNotificationManager.createNotificationChannel(channel);
        }
    }

    @Override public void addActionButtons(NotificationCompat.Builder notificationBuilder) {
    }

    @Override void handleAction(Intent intent) {
    }

    @Override public void setupNotification() {
    }

    @Override
    public void onAccountStatusChanged(Account account, boolean wasEnabled) {
        // Recounts only when a SIP account drops registration, so its voicemail no longer counts
        // toward the active total, and only while voicemail notifications are on.
        if (mIsNotificationsVoicemailEnabled && !account.isRegistered() && account.getType() == EAccountType.Sip)
            updateNewVoicemailNotification(mAccountsC
                    .getVMCountForAllMwiSubscribedActiveAccounts());
    }

    /**
     * While the setting is off, nothing updates the cached count. When the setting is turned back
     * on, the settings observer's recount brings the notice up to date.
     */
    @Override public void onAccountVMNumberChanged(VoiceMail vm) {
        if(mIsNotificationsVoicemailEnabled)
        {
            // The notice is driven by the total of all mailboxes, as the message text is; a
            // mailbox with an unknown count (-1) passes that on.
            updateNewVoicemailNotification(vm.getNewMessageCount() == -1 ? -1
                    : mAccountsC.getVMCountForAllMwiSubscribedActiveAccounts());
        } else {
            Log.d(TAG,"Voicemail notification suppressed due to disabled setting");
        }
    }

    /**
     * Other account events leave the voicemail notice unchanged.
     */
    @Override public void onAccountsChanged(AccountsChangeInfo info) { }
    @Override public void onPrimaryAccountChanged(Account account) {}
    @Override public void onServiceConnectionStatusChanged(boolean isConnected) { }
}
