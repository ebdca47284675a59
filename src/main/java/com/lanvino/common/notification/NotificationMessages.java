package com.lanvino.common.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.SendMessageResult;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.chatroom.LoggedInUserMentionDetector;
import com.lanvino.common.controller.im.refactoring.db.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomNotificationLevel;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.MessageReadState;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.uireusable.datatypes.MessageListItemData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.im.ParticipantsSet;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.lanvino.common.notification.NotificationHelper.mNotificationParams;

public class NotificationMessages extends AbstractNotification implements IPresenceCtrlObserver {

    private static final String TAG = "NotificationMessages";

    private final int GROUP_SUMMARY_ID_IM = -1;
    private final int REPLY_STATUS_ID = -2; // Notification temporary to indicate reply
    private final int GROUP_SUMMARY_ID_SMS = -3;
    private final int GROUP_SUMMARY_ID_CHAT_ROOM = -4;

    private final Context mAppContext;
    private final Controller mController;
    private final NotificationManagerCompat mNotificationManager;
    private final Settings mSettings;
    private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.NotificationsEnabled, ESetting.ImPresence,
            ESetting.Sms, ESetting.NotificationsIMEnabled, ESetting.NotificationsSMSEnabled);

    private IImData mImData;
    private IImCtrlEvents mImC;
    private int mUnreadCount = 0;
    private Map<Long, List<MessageListItemData>> mCurrentImNotificationMap = new HashMap<>();
    private Map<Long, List<MessageListItemData>> mCurrentFileTransferNotificationMap = new HashMap<>();
    private Map<Long, List<MessageListItemData>> mCurrentChatRoomNotificationMap = new HashMap<>();
    private Map<Integer, ArrayList<Long>> mCurrentMessageIdsNotificationMap = new HashMap<>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mSnoozeRunnable;
    private boolean mIsNotificationsIMEnabled;
    private boolean mIsNotificationsSMSEnabled;
    private boolean mIsNotificationsEnabled;
    private final ISettingsObserver mSettingsObserver;
    private final CompositeDisposable mCompositeDisposable;

    NotificationMessages(Context appContext, Controller controller, NotificationManagerCompat notificationManager) {
        mAppContext = appContext;
        mController = controller;
        mNotificationManager = notificationManager;
        mImData = mController.getImCtrl().getEvents().getImData();
        mSettings = Settings.get(mAppContext);
        mImC = mController.getImCtrl().getEvents();
        mUnreadCount = mImData.getNumberOfUnreadMessages();
        mIsNotificationsIMEnabled = mSettings.getBool(ESetting.NotificationsIMEnabled);
        mIsNotificationsSMSEnabled = mSettings.getBool(ESetting.NotificationsSMSEnabled);
        mIsNotificationsEnabled = NotificationHelper.checkNotificationsEnabled(mAppContext);

        mCompositeDisposable = new CompositeDisposable();
        listenImDataObservables();
        createNotificationChannel();
        mController.getPresenceCtrl().getObservable().attachWeakObserver(this);
        mSettingsObserver = new ISettingsObserver() {
            @Override
            public void onSettingsChanged(Set<ESetting> changedSettings) {
                // Turning IM presence off drops tracked IM state as well as the posted IM and
                // file-transfer notifications, so stale entries cannot re-fire later.
                if (changedSettings.contains(ESetting.ImPresence) && !mSettings.getBool(ESetting.ImPresence)) {
                    clearMessagesFromCurrentMap(true);
                    NotificationHelper.cancelNotifications(ENotificationType.UnreadIM, mNotificationManager);
                    NotificationHelper.cancelNotifications(ENotificationType.FileTransfer, mNotificationManager);
                    NotificationHelper.cancelNotifications(ENotificationType.FileTransferMultiple, mNotificationManager);
                }
                if (changedSettings.contains(ESetting.Sms) && !mSettings.getBool(ESetting.Sms)) {
                    clearMessagesFromCurrentMap(false);
                    NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS, mNotificationManager);
                }

                if (changedSettings.contains(ESetting.NotificationsEnabled)) {
                    mIsNotificationsEnabled = NotificationHelper.checkNotificationsEnabled(mAppContext);
                    updateUnreadMessagesNotification(ETypeMessage.All, false);
                }

                if (changedSettings.contains(ESetting.NotificationsIMEnabled)) {
                    mIsNotificationsIMEnabled = mSettings.getBool(ESetting.NotificationsIMEnabled);
                    if (mIsNotificationsIMEnabled) {
                        updateUnreadMessagesNotification(ETypeMessage.All, false);
                    } else {
                        // These cancel only the base per-type ids used below N; notifications with
                        // per-conversation ids are cleared on the next refresh.
                        mNotificationManager.cancel(ENotificationType.UnreadIM.ordinal());
                        mNotificationManager.cancel(ENotificationType.FileTransfer.ordinal());
                        mNotificationManager.cancel(ENotificationType.FileTransferMultiple.ordinal());
                    }
                }

                if (changedSettings.contains(ESetting.NotificationsSMSEnabled)) {
                    mIsNotificationsSMSEnabled = mSettings.getBool(ESetting.NotificationsSMSEnabled);
                    if (mIsNotificationsSMSEnabled) {
                        updateUnreadMessagesNotification(ETypeMessage.All, false);
                    } else {
                        mNotificationManager.cancel(ENotificationType.UnreadSMS.ordinal());
                    }
                }
            }

            @Override
            public void onOwnerChanged() {
                // Everything is cancelled before switching to the new owner's IM data, so the
                // previous owner's notifications do not linger.
                NotificationHelper.cancelNotifications(mNotificationManager);
                mImData = mImC.getImData();
                listenImDataObservables();
                setupNotification();
            }
        };
        mSettings.attachWeakObserver(mSettingsObserver, mObservedSettings, true);
    }

    @Override
    NotificationCompat.Builder createNotificationBuilder() {
        NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(mAppContext, mController);
        // Below N, message notifications get their style in the processing methods, so
        // BigTextStyle is applied only to other types or on N and later.
        if (mNotificationParams.type != ENotificationType.UnreadIM && mNotificationParams.type != ENotificationType.UnreadSMS
                && mNotificationParams.type != ENotificationType.FileTransfer && mNotificationParams.type != ENotificationType.FileTransferMultiple
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mNotificationParams.contentText));
        }
        if (mNotificationParams.soundVibration) {
            if (mController.getPresenceCtrl().getEvents().getPresence().getStatus() != EPresenceStatus.DoNotDisturb) {
                // From Android O on, sound and vibration come from the notification channel, so
                // builder-level settings apply only to older versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    boolean alertSound = mSettings.getBool(ESetting.ImAlertSound);
                    boolean alertVibration = mSettings.getBool(ESetting.ImAlertVibration);
                    if (mSettings.getBool(ESetting.NoImAlertWhileOnCall) && mController.getPhoneCtrl().getEvents().getCallCount() > 0) {
                        alertSound = false;
                        alertVibration = false;
                    }

                    if (alertSound && (mNotificationParams.type == ENotificationType.UnreadIM || mNotificationParams.type == ENotificationType.UnreadSMS
                            || mNotificationParams.type == ENotificationType.FileTransfer || mNotificationParams.type == ENotificationType.FileTransferMultiple
                            || mNotificationParams.type == ENotificationType.ChatRoom)) {
                        String tone = null;
                        if (Utils.System.isChromebook(mAppContext)) { // Chromebooks use a dedicated notification sound
                            tone = "android.resource://" + mAppContext.getPackageName() + "/raw/chromebook_im_sound";
                        }
                        else {
                            tone = mSettings.getStr(ESetting.ImAlertTextTone);
                        }
                        // External sounds can't be reproduced without STORAGE_PERMISSION
                        boolean isExternal = tone.contains("/external/");
                        boolean hasStoragePermission = PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (isExternal && !hasStoragePermission) {
                            tone = mAppContext.getString(R.string.tSilentRingtone);
                        }
                        if (!TextUtils.isEmpty(tone)) {
                            builder.setSound(Uri.parse(tone));
                        }
                    }
                    if (alertVibration && (mNotificationParams.type == ENotificationType.UnreadIM || mNotificationParams.type == ENotificationType.UnreadSMS
                            || mNotificationParams.type == ENotificationType.FileTransfer || mNotificationParams.type == ENotificationType.FileTransferMultiple
                            || mNotificationParams.type == ENotificationType.ChatRoom)) {
                        // The vibration pattern is no delay, then 1000 ms on and 1000 ms off.
                        builder.setVibrate(new long[]{0, 1000, 1000});
                    }
                }
            }
        }

        Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        intent.setAction(mNotificationParams.intentAction);
        if (mNotificationParams.type == ENotificationType.UnreadIM || mNotificationParams.type == ENotificationType.UnreadSMS
                || mNotificationParams.type == ENotificationType.ChatRoom) {
            // On N and later, the conversation id is attached unconditionally, and children defer
            // alerting to the group summary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", mNotificationParams.imConversationId);
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            } else if (mNotificationParams.imConversationId > 0) {
                intent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", mNotificationParams.imConversationId);
            }
        }

        if (mNotificationParams.type == ENotificationType.FileTransfer || mNotificationParams.type == ENotificationType.FileTransferMultiple) {
            intent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", mNotificationParams.imConversationId);
        }
        if (mNotificationParams.type == ENotificationType.FileTransfer) {
            builder.setOnlyAlertOnce(true);
        }
        // FLAG_CANCEL_CURRENT combined with the notification id as request code makes each
        // notification carry fresh extras instead of reusing an older intent.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, mNotificationParams.notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setDeleteIntent(NotificationHelper.createOnDismissedIntent(mAppContext, mNotificationParams.notificationID, mNotificationParams.type));
        return builder;
    }

    @Override
    void addActionButtons(NotificationCompat.Builder builder) {
        if (mNotificationParams.type == ENotificationType.UnreadIM || mNotificationParams.type == ENotificationType.UnreadSMS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent replyServiceIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                replyServiceIntent.setAction("NOTIFICATION_REPLY_ACTION");
                replyServiceIntent.putExtra("NOTIFICATION_ID", mNotificationParams.notificationID);
                replyServiceIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", mNotificationParams.imConversationId);
                RemoteInput remoteInput = new RemoteInput.Builder("notification_key_text_reply")
                        .setLabel(mAppContext.getString(R.string.tReplyLabel)).build();
                // The reply, mark-read and snooze actions share a request code but differ in
                // action, so each gets its own PendingIntent.
                PendingIntent replyPendingIntent = PendingIntent.getService(mAppContext, mNotificationParams.notificationID, replyServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_reply,
                        mAppContext.getString(R.string.tReply), replyPendingIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();
                builder.addAction(replyAction);


                Intent markAsReadService = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                markAsReadService.setAction("NOTIFICATION_MARK_AS_READ");
                markAsReadService.putExtra("NOTIFICATION_MARK_AS_READ_EXTRA", mNotificationParams.imConversationId);
                markAsReadService.putExtra("NOTIFICATION_ID", mNotificationParams.notificationID);
                PendingIntent markAsReadPI = PendingIntent.getService(mAppContext, mNotificationParams.notificationID, markAsReadService, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Action markAsReadAction = new NotificationCompat.Action.Builder(R.drawable.ic_mark_as_read,
                        mAppContext.getString(R.string.tMarkAsRead), markAsReadPI).build();
                builder.addAction(markAsReadAction);

                Intent snoozeService = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                snoozeService.setAction("NOTIFICATION_SNOOZE");
                snoozeService.putExtra("NOTIFICATION_SNOOZE_EXTRA", mNotificationParams.notificationID);
                snoozeService.putExtra("NOTIFICATION_SNOOZE_IM_TEXT_EXTRA", mNotificationParams.imConversationId);
                PendingIntent snoozePendingIntent = PendingIntent.getService(mAppContext, mNotificationParams.notificationID, snoozeService, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Action snoozeAction = new NotificationCompat.Action.Builder(R.drawable.ic_snooze,
                        mAppContext.getString(R.string.tSnooze), snoozePendingIntent).build();
                builder.addAction(snoozeAction);
            }
        } else if (mNotificationParams.type == ENotificationType.FileTransfer) {
            MessageListItemData data = (MessageListItemData) mNotificationParams.data;
            // Accept and decline are offered only while the transfer awaits the user and the app
            // is able to write storage.
            if (FileTransferExtensionsKt.isWaitingForUserPrompt(data) && PermissionHandler.checkPermission(mAppContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Intent declineService = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                declineService.setAction("NOTIFICATION_DECLINE_FILE_TRANSFER");
                declineService.putExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", data.getId());
                PendingIntent declinePI = PendingIntent.getService(mAppContext, mNotificationParams.notificationID, declineService, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notif_transfer_declined, mAppContext.getString(R.string.tDecline), declinePI);

                Intent acceptService = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                acceptService.setAction("NOTIFICATION_ACCEPT_FILE_TRANSFER");
                acceptService.putExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", data.getId());
                PendingIntent acceptPI = PendingIntent.getService(mAppContext, mNotificationParams.notificationID, acceptService, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notif_accept_file, mAppContext.getString(R.string.tAccept), acceptPI);
            }
        }
    }

    @Override
    void createNotification(NotificationCompat.Builder builder) {
        if ((mNotificationParams.type == ENotificationType.UnreadIM || mNotificationParams.type == ENotificationType.UnreadSMS ||
                mNotificationParams.type == ENotificationType.ChatRoom) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mNotificationParams.type == ENotificationType.UnreadIM) {
                builder.setGroup("NOTIFICATION_GROUP_IM");
            } else if (mNotificationParams.type == ENotificationType.ChatRoom) {
                builder.setGroup("NOTIFICATION_GROUP_CHAT_ROOM");
            } else {
                builder.setGroup("NOTIFICATION_GROUP_SMS");
            }
            builder.setGroupSummary(false);
        }
        Notification notification = builder.build();
        notification.flags |= mNotificationParams.flags;
        if (NotificationHelper.postNotification(mNotificationParams.notificationID, notification, mNotificationManager)) {
            NotificationHelper.addToActiveMap();
        }
    }

    @Override
    void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(TAG, "Notification manager is not created");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String messagingGroupName = mAppContext.getString(R.string.tNotificationChannelGroupMessages);
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("MESSAGING_GROUP_ID", messagingGroupName));

            Uri imSum = null;
            AudioAttributes attrIm = null;
            long[] vibPattern = null;
            NotificationChannel channel = notificationManager.getNotificationChannel("im_channel_id");
            if (channel != null) {
                imSum = channel.getSound();
                attrIm = channel.getAudioAttributes();
                vibPattern = channel.getVibrationPattern();
            }
            // The old channel is deleted after its sound and vibration are copied, so the new
            // summary channel inherits the user's previous choices.
            notificationManager.deleteNotificationChannel("im_channel_id");
            CharSequence channelName = mAppContext.getString(R.string.tNotificationChannelMessagesTitle);
            NotificationChannel mChannel = new NotificationChannel("im_channel_id_updated", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            // Child channels are silent; the audible alert comes from the high-importance summary
            // channel.
            mChannel.setSound(null, mChannel.getAudioAttributes());
            mChannel.setGroup("MESSAGING_GROUP_ID");
            notificationManager.createNotificationChannel(mChannel);

            channelName = mAppContext.getString(R.string.tNotificationChannelSummaryMessagesTitle);
            mChannel = new NotificationChannel("im_summary_channel_id", channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            if (imSum != null) {
                mChannel.setSound(imSum, attrIm);
            }
            if (vibPattern != null) {
                mChannel.setVibrationPattern(vibPattern);
            }
            mChannel.setGroup("MESSAGING_GROUP_ID");
            notificationManager.createNotificationChannel(mChannel);

            channelName = mAppContext.getString(R.string.tNotificationChannelChatRoomTitle);
            mChannel = new NotificationChannel("chat_room_channel_id", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setSound(null, mChannel.getAudioAttributes());
            mChannel.setGroup("MESSAGING_GROUP_ID");
            notificationManager.createNotificationChannel(mChannel);

            channelName = mAppContext.getString(R.string.tNotificationChannelSummaryChatRoomTitle);
            mChannel = new NotificationChannel("chat_room_summary_channel_id", channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setGroup("MESSAGING_GROUP_ID");
            notificationManager.createNotificationChannel(mChannel);

            channelName = mAppContext.getString(R.string.tNotificationChannelFileTransferTitle);
            mChannel = new NotificationChannel("file_transfer_channel_id", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setGroup("MESSAGING_GROUP_ID");
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    void setupNotification() {
        if (mImData != null) {
            updateUnreadMessagesNotification(ETypeMessage.All, true);
        }
    }

    @Override
    void destroy() {
        mSettings.detachObserver(mSettingsObserver);
        mController.getPresenceCtrl().getObservable().detachObserver(this);
        mCompositeDisposable.dispose();
    }

    @Override
    void handleAction(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case "NOTIFICATION_REPLY_ACTION":
                CharSequence replyText = getMessageText(intent);
                // Replies longer than 1000 characters are refused, and the notification is rebuilt
                // so the reply field resets.
                if (replyText != null && replyText.length() > 1000) {
                    Toast.makeText(mAppContext, R.string.tMaxMeassage, Toast.LENGTH_LONG).show();
                    Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    mAppContext.sendBroadcast(closeDialogs);
                    updateUnreadMessagesNotification(ETypeMessage.OneOnOne, false);
                    break;
                }
                long imSessionKey = intent.getLongExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", 0);
                int notificationToCancel = intent.getIntExtra("NOTIFICATION_ID", 0);

                // A zero or missing session key means the reply cannot be routed, so it is dropped
                // silently.
                if (!TextUtils.isEmpty(replyText) && imSessionKey > 0) {
                    SendMessageResult result = mImC.getChatApi().sendMessage(imSessionKey, replyText.toString());
                    if (result.isAbleToSent()) {
                        buildReply();
                        if (notificationToCancel != 0) {
                            NotificationHelper.cancelNotification(notificationToCancel, mNotificationManager);
                        }
                        mImData.markMessagesRead(imSessionKey);
                    } else {
                        Toast.makeText(mAppContext, result.getErrorMessage(mAppContext), Toast.LENGTH_LONG).show();
                        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        mAppContext.sendBroadcast(closeDialogs);
                        updateUnreadMessagesNotification(ETypeMessage.OneOnOne, false);
                    }
                }
                break;
            case "NOTIFICATION_MARK_AS_READ":
                Long conversationId = intent.getLongExtra("NOTIFICATION_MARK_AS_READ_EXTRA", 0);
                if (conversationId > 0) {
                    ImConversationData session = mImData.getConversationById(conversationId);
                    if (session == null)
                        return;
                    mImData.markMessagesRead(conversationId);
                    boolean isIm = session.isImType();
                    notificationToCancel = intent.getIntExtra("NOTIFICATION_ID", 0);
                    if (notificationToCancel != 0) {
                        if (isIm) {
                            NotificationHelper.cancelNotifications(notificationToCancel, ENotificationType.UnreadIM, mNotificationManager);
                        } else {
                            NotificationHelper.cancelNotifications(notificationToCancel, ENotificationType.UnreadSMS, mNotificationManager);
                        }
                    }
                }
                break;
            case "NOTIFICATION_SNOOZE":
                long sessionId;
                sessionId = intent.getLongExtra("NOTIFICATION_SNOOZE_IM_TEXT_EXTRA", 0);
                snooze(intent.getIntExtra("NOTIFICATION_SNOOZE_EXTRA", 0), sessionId);
                break;
            case "NOTIFICATION_ACCEPT_FILE_TRANSFER":
                Long imId = intent.getLongExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", 0);
                NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(imId), ENotificationType.FileTransfer, mNotificationManager);
                mImC.getChatApi().acceptMessage(mImData.getMessageById(imId));
                Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(closeDialogs);
                break;
            case "NOTIFICATION_DECLINE_FILE_TRANSFER":
                imId = intent.getLongExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", 0);
                NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(imId), ENotificationType.FileTransfer, mNotificationManager);
                mImC.getChatApi().rejectMessage(mImData.getMessageById(imId));
                if (NotificationHelper.mCachedBuilders.containsKey(NotificationHelper.generateFileTransferNotificationId(imId))) {
                    NotificationHelper.mCachedBuilders.remove(NotificationHelper.generateFileTransferNotificationId(imId));
                }
                Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(closeDialogsIntent);
                break;
            case "NOTIFICATION_DISMISSED":
                if (intent.getExtras() == null) {
                    return;
                }
                int notificationId = intent.getExtras().getInt("notification_dismissed_id");
                ENotificationType type = intent.getExtras().getParcelable("notification_dismissed_type");
                if (type == ENotificationType.UnreadIM || type == ENotificationType.UnreadSMS) {
                    List<InstantMessageData> messagesForUpdate = new ArrayList<>();
                    // Only messages that are still unread are flagged as swiped, so later
                    // refreshes skip them.
                    if (mCurrentMessageIdsNotificationMap.containsKey(notificationId)) { // if current notification gets swipe
                        for (Long id : mCurrentMessageIdsNotificationMap.get(notificationId)) {
                            InstantMessageData message = mImData.getMessageById(id);
                            if (message != null && !message.isRead()) {
                                message.setSwiped(true);
                                messagesForUpdate.add(message);
                            }
                        }
                    }
                    mImC.getImData().updateMessages(messagesForUpdate);
                } else if (type == ENotificationType.FileTransfer || type == ENotificationType.FileTransferMultiple) {
                    Long transferId = NotificationHelper.getFileTransferIdByNotificationId(notificationId);
                    InstantMessageData imData = mImData.getMessageById(transferId);
                    if (imData != null && !imData.isRead()) {
                        imData.setSwiped(true);
                        mImData.updateMessage(imData);
                    }
                } else if (type == ENotificationType.ChatRoom) { // marks messages of chat room as swiped
                    List<Message> messages = new ArrayList<>();
                    List<Long> ids = mCurrentMessageIdsNotificationMap.get(notificationId);
                    // The lookups run one after another on the io thread, before the update.
                    mCompositeDisposable.add(Single.fromCallable(() -> {
                        for (Long id : ids != null ? ids : Collections.<Long>emptyList()) {
                            Message message = mImData.getChatRoomRepo().getMessageById(id).toMaybe().onErrorComplete().blockingGet();
                            if (message != null && message.getReadState() == MessageReadState.UNREAD_NOT_SWIPED) {
                                message.setReadState(MessageReadState.UNREAD_SWIPED);
                                messages.add(message);
                            }
                        }
                        return mImData.getChatRoomRepo().updateMessages(messages);
                    }).subscribeOn(Schedulers.io())
                            .subscribe(integer -> Log.d(TAG, "message swiped"),
                                    throwable -> Log.e(TAG, "Throwable " + throwable.getMessage())));
                }
                break;
            default:
                //nop
        }
    }

    private void listenImDataObservables() {
        // Clearing first drops every earlier subscription, including one-shot queries in flight,
        // so an owner change never leaves listeners on the previous IM data. Because the composite
        // is cleared and not disposed, it stays usable for the new subscriptions.
        mCompositeDisposable.clear();
        // Debounced 750 ms on the io scheduler, so a burst of data-change events triggers at most
        // one rebuild after the burst settles. The rebuild is for one-on-one and SMS conversations
        // only, and the alert is treated as allowed.
        Disposable dataChangedDisposable = mImData.getObservableOnDataChanged().debounce(750, TimeUnit.MILLISECONDS, Schedulers.io()).observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io()).subscribe(o -> {
                    Log.d("LOG_TAG", "dataChangedDisposable");
                    updateUnreadMessagesNotification(ETypeMessage.OneOnOne, true);
                }, throwable -> Log.e(TAG, "Throwable " + throwable.getMessage()));
        mCompositeDisposable.add(dataChangedDisposable);
        // Chat-room changes are sampled once per second rather than debounced, so a steady stream
        // of changes still refreshes the notifications periodically. Without sampling, a
        // continuous stream would keep the refresh waiting indefinitely.
        Disposable dataChangedRoomDisposable = mImData.getChatRoomRepo().getDataChangedObservable().sample(1000, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(integer -> {
                    Log.d("LOG_TAG", "dataChangedRoomDisposable");
                    // Chat-room notifications are refreshed only when both persistent chat rooms
                    // and IM presence are enabled; otherwise room changes are ignored here.
                    if (mSettings.getBool(ESetting.FeaturePersistentChatRooms) && mSettings.getBool(ESetting.ImPresence)) {
                        updateUnreadMessagesNotification(ETypeMessage.ChatRoom, true);
                    }
                }, throwable -> Log.e(TAG, "Throwable " + throwable.getMessage()));
        mCompositeDisposable.add(dataChangedRoomDisposable);
        // The counter stream is debounced by 500 ms. The flag passed on is true when the cached
        // unread count is less than or equal to the new number of unread sessions. For example, a
        // cached count of 3 with 2 unread sessions gives false.
        Disposable counterChangedDisposable = mImData.getObservableOnCounterChanged().debounce(500, TimeUnit.MILLISECONDS, Schedulers.io()).observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io()).subscribe(unreadSessions -> {
                    if (mImData != null) {
                        // mUnreadCount counts messages while unreadSessions.size() counts
                        // sessions, so this compares two different quantities.
                        boolean soundVibration = mUnreadCount <= unreadSessions.size();
                        updateUnreadMessagesNotification(ETypeMessage.OneOnOne, soundVibration);
                    }
                }, throwable -> Log.e(TAG, "Throwable " + throwable.getMessage()));
        mCompositeDisposable.add(counterChangedDisposable);
    }

    private Single<List<MessageListItemData>> getMessages() {
        // One-on-one lists and chat-room lists are joined into one list, which is rearranged as a
        // whole. Chat-room messages are filtered by the room's notification level before they
        // are mapped.
        return mImData.getUnreadNotSwipedMessagesRx().map(this::mapInstantMessagesDataWithUniqueData).zipWith(mImData.getChatRoomRepo().
                getUnreadMessagesNotSwipedAllChatRooms().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(this::getMentionedList)
                .map(this::mapMessagesWithUniqueData), (im, rooms) -> {
                    im.addAll(rooms);
                    return im;
                });
    }

    private List<MessageListItemData> mapInstantMessagesDataWithUniqueData(List<InstantMessageData> data) {
        List<MessageListItemData> result = new ArrayList<>();
        for (InstantMessageData item : data) {
            result.add(new MessageListItemData(item, mAppContext));
        }
        return result;
    }

    private List<MessageListItemData> mapMessagesWithUniqueData(List<Message> data) {
        List<MessageListItemData> result = new ArrayList<>();
        for (Message item : data) {
            result.add(new MessageListItemData(item, mAppContext));
        }
        return result;
    }

    /**
     * This entry point rebuilds message notifications. A master switch that is off, or both IM and
     * SMS switches off, cancels the category and stops. On Android O and later, Do Not Disturb
     * presence returns early and leaves existing notifications as they are.
     */
    private void updateUnreadMessagesNotification(ETypeMessage messageType, boolean soundVibration) {
        if (!mIsNotificationsEnabled || (!mIsNotificationsIMEnabled && !mIsNotificationsSMSEnabled)) {
            cancelNotifications(messageType);
            return;
        }

        if (!mIsNotificationsSMSEnabled) {
            NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS, mNotificationManager);
        }
        if (!mIsNotificationsIMEnabled) {
            NotificationHelper.cancelNotifications(ENotificationType.UnreadIM, mNotificationManager);
        }

        // On versions below O the Do Not Disturb check happens later, in
        // createNotificationBuilder, where sound and vibration are suppressed while the
        // notification is still posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mController.getPresenceCtrl().getEvents().getPresence().getStatus() == EPresenceStatus.DoNotDisturb) {
                return;
            }
        }

        switch (messageType) {
            case All:
                mCompositeDisposable.add(getMessages().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(data -> {
                    // An empty list clears only the IM map here; rearrangeMessages then replaces
                    // all three maps anyway.
                    if (data.isEmpty()) {
                        cancelNotifications(messageType);
                        mCurrentImNotificationMap.clear();
                    }
                    Log.d("LOG_TAG", "getAllMessagesDisposable");
                    rearrangeMessages(data, soundVibration, messageType);

                }, throwable -> Log.e(TAG, "Throwable " + throwable.getMessage())));
                break;
            case OneOnOne:
                mCompositeDisposable.add(mImData.getUnreadNotSwipedMessagesRx().subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .map(this::mapInstantMessagesDataWithUniqueData).subscribe(data -> {
                            if (data.isEmpty()) {
                                cancelNotifications(messageType);
                                mCurrentImNotificationMap.clear();
                                mCurrentFileTransferNotificationMap.clear();
                            }
                            Log.d("LOG_TAG", "getOneOnOneMessagesDisposable");
                            rearrangeMessages(data, soundVibration, messageType);
                        }, throwable -> Log.e(TAG, "Throwable " + throwable.getMessage())));
                break;
            case ChatRoom:
                mCompositeDisposable.add(mImData.getChatRoomRepo().getUnreadMessagesNotSwipedAllChatRooms().subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .subscribe(unreadMessages -> {
                            // Only messages that the room's notification level admits count. With
                            // no such messages, every chat-room notification is cancelled.
                            ArrayList<Message> mentionedList = getMentionedList(unreadMessages);
                            if (mentionedList.isEmpty()) {
                                cancelNotifications(messageType);
                                mCurrentChatRoomNotificationMap.clear();
                            }
                            Log.d("LOG_TAG", "getChatRoomMessagesDisposable");
                            rearrangeMessages(mapMessagesWithUniqueData(mentionedList), soundVibration, messageType);
                        }, throwable -> Log.e(TAG, "Throwable " + throwable.getMessage())));
                break;
            default:
                break;
        }
    }

    /**
     * A room set to ALL admits every unread message. A room set to MENTIONS admits only messages
     * that mention the logged-in user. Any other level, or an unknown room, admits nothing.
     */
    private ArrayList<Message> getMentionedList(List<Message> unreadMessages) {
        ArrayList<Message> mentionedList = new ArrayList<>();
        for (Message unreadItem : unreadMessages) {
            ChatRoom chatRoom = mImData.getChatRoomRepo().getChatRoom(unreadItem.getChatId());
            if (chatRoom != null) {
                if (chatRoom.getNotificationsLevel().equals(ChatRoomNotificationLevel.ALL)) {
                    mentionedList.add(unreadItem);
                } else if (chatRoom.getNotificationsLevel().equals(ChatRoomNotificationLevel.MENTIONS) &&
                        LoggedInUserMentionDetector.isLoggedInUserMentioned(unreadItem, chatRoom)) {
                    mentionedList.add(unreadItem);
                }
            }
        }
        return mentionedList;
    }

    private void cancelNotifications(ETypeMessage messageType) {
        switch (messageType) {
            case All:
                NotificationHelper.cancelNotifications(ENotificationType.UnreadIM, mNotificationManager);
                NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS, mNotificationManager);
                NotificationHelper.cancelNotifications(ENotificationType.FileTransfer, mNotificationManager);
                NotificationHelper.cancelNotifications(ENotificationType.FileTransferMultiple, mNotificationManager);
                NotificationHelper.cancelNotifications(ENotificationType.ChatRoom, mNotificationManager);
                break;
            case OneOnOne:
                NotificationHelper.cancelNotifications(ENotificationType.UnreadIM, mNotificationManager);
                NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS, mNotificationManager);
                NotificationHelper.cancelNotifications(ENotificationType.FileTransfer, mNotificationManager);
                NotificationHelper.cancelNotifications(ENotificationType.FileTransferMultiple, mNotificationManager);
                break;
            case ChatRoom:
                NotificationHelper.cancelNotifications(ENotificationType.ChatRoom, mNotificationManager);
                break;
            default:
                break;
        }
    }

    /**
     * This groups messages by conversation into three buckets: file transfers first, then rooms,
     * then plain IM or SMS. Conversations that were present in the previous pass but are missing
     * now get their notifications cancelled. The new maps replace the old ones, and the remaining
     * groups are re-posted.
     */
    private void rearrangeMessages(List<MessageListItemData> data, boolean soundVibration, ETypeMessage messageType) {
        for (MessageListItemData item : data) {
            Log.d("LOG_TAG", "rearrangeMessages: " + item.getMessage() + ", conv: " + item.getConversationId() + ", isRead: " + item.isRead());
        }
        Map<Long, List<MessageListItemData>> currentImMessagesMap = new HashMap<>();
        Map<Long, List<MessageListItemData>> currentFileTransferMessagesMap = new HashMap<>();
        Map<Long, List<MessageListItemData>> currentChatRoomMessagesMap = new HashMap<>();
        for (MessageListItemData item : data) {
            if (FileTransferExtensionsKt.isTransfer(item)) {
                if (currentFileTransferMessagesMap.containsKey(item.getConversationId())) {
                    currentFileTransferMessagesMap.get(item.getConversationId()).add(item);
                } else {
                    List<MessageListItemData> dataItem = new ArrayList<>();
                    dataItem.add(item);
                    currentFileTransferMessagesMap.put(item.getConversationId(), dataItem);
                }
            } else if (item.isRoom()) {
                if (currentChatRoomMessagesMap.containsKey(item.getConversationId())) {
                    currentChatRoomMessagesMap.get(item.getConversationId()).add(item);
                } else {
                    List<MessageListItemData> dataItem = new ArrayList<>();
                    dataItem.add(item);
                    currentChatRoomMessagesMap.put(item.getConversationId(), dataItem);
                }
            } else {
                if (currentImMessagesMap.containsKey(item.getConversationId())) {
                    currentImMessagesMap.get(item.getConversationId()).add(item);
                } else {
                    List<MessageListItemData> dataItem = new ArrayList<>();
                    dataItem.add(item);
                    currentImMessagesMap.put(item.getConversationId(), dataItem);
                }
            }
        }

        // shouldFireNotification must be evaluated before the current map is swapped out, because
        // it compares the new grouping with the previous one. A chat-room refresh leaves the
        // one-on-one and file-transfer maps and notifications as they are, and a one-on-one
        // refresh leaves the chat-room ones.
        boolean shouldFireIm = messageType != ETypeMessage.ChatRoom && shouldFireNotification(currentImMessagesMap, mCurrentImNotificationMap, false);
        if (messageType != ETypeMessage.ChatRoom) {
            for (Long conversationId : mCurrentImNotificationMap.keySet()) {
                if (!currentImMessagesMap.containsKey(conversationId)) {
                    ImConversationData imConversationData = mImData.getConversationById(conversationId);
                    cancelUnreadMessages(imConversationData);
                }
            }

            // Clearing the old map before the reassignment is harmless, since nothing else holds a
            // reference to it.
            mCurrentImNotificationMap.clear();
            mCurrentImNotificationMap = currentImMessagesMap;

            // The result is ignored here, because file-transfer notifications are always re-posted so
            // their progress text stays current.
            shouldFireNotification(currentFileTransferMessagesMap, mCurrentFileTransferNotificationMap, true);
            for (Long conversationId : mCurrentFileTransferNotificationMap.keySet()) {
                if (!currentFileTransferMessagesMap.containsKey(conversationId)) {
                    for (MessageListItemData dataItem : mCurrentFileTransferNotificationMap.get(conversationId)) {
                        NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(dataItem.getId())
                                , ENotificationType.FileTransfer, mNotificationManager);
                        if (NotificationHelper.mCachedBuilders.containsKey(NotificationHelper.generateFileTransferNotificationId(dataItem.getId()))) {
                            NotificationHelper.mCachedBuilders.remove(NotificationHelper.generateFileTransferNotificationId(dataItem.getId()));
                        }
                    }
                    // A multiple-transfer notification is keyed by the conversation id, while single
                    // transfers are keyed by message id. Both kinds are cancelled so neither one
                    // outlives its conversation.
                    NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(conversationId), ENotificationType.FileTransferMultiple, mNotificationManager);
                }
            }
            mCurrentFileTransferNotificationMap.clear();
            mCurrentFileTransferNotificationMap = currentFileTransferMessagesMap;
        }

        boolean shouldFireChatRoom = messageType != ETypeMessage.OneOnOne && shouldFireNotification(currentChatRoomMessagesMap, mCurrentChatRoomNotificationMap, false);
        if (messageType != ETypeMessage.OneOnOne) {
            for (Long conversationId : mCurrentChatRoomNotificationMap.keySet()) {
                if (!currentChatRoomMessagesMap.containsKey(conversationId)) {
                    for (MessageListItemData dataItem : mCurrentChatRoomNotificationMap.get(conversationId)) {
                        NotificationHelper.cancelNotifications(NotificationHelper.generateChatRoomNotificationId(dataItem.getId())
                                , ENotificationType.ChatRoom, mNotificationManager);
                        if (NotificationHelper.mCachedBuilders.containsKey(NotificationHelper.generateChatRoomNotificationId(dataItem.getId()))) {
                            NotificationHelper.mCachedBuilders.remove(NotificationHelper.generateChatRoomNotificationId(dataItem.getId()));
                        }
                    }
                    NotificationHelper.cancelNotifications(NotificationHelper.generateChatRoomNotificationId(conversationId), ENotificationType.ChatRoom, mNotificationManager);
                }
            }

            mCurrentChatRoomNotificationMap.clear();
            mCurrentChatRoomNotificationMap = currentChatRoomMessagesMap;
        }

        // IM/SMS and chat-room notifications are posted only when something grew. This avoids
        // re-alerting when a message is merely read.
        if (currentImMessagesMap.size() > 0 && shouldFireIm) {
            updateIMSMSNotification(currentImMessagesMap, soundVibration);
        }
        if (currentFileTransferMessagesMap.size() > 0) {
            updateFileTransferNotification(currentFileTransferMessagesMap);
        }
        if (currentChatRoomMessagesMap.size() > 0 && shouldFireChatRoom) {
            updateChatRoom(currentChatRoomMessagesMap, soundVibration);
        }
        // The unread count is refreshed last, so the next pass compares against the state that was
        // just shown.
        mUnreadCount = mImData.getNumberOfUnreadMessages();
        Log.d(TAG, "rearrangeMessages - mUnreadCount:" + mUnreadCount);
    }


    /**
     * On Android N and later, one notification is posted per conversation plus one group summary
     * each for IM and SMS. Below N, a single inbox-style notification is built per category.
     */
    private void updateIMSMSNotification(Map<Long, List<MessageListItemData>> imMessagesMap, boolean origSoundVibration) {
        Log.d(TAG, "updateIMSMSNotification - initial soundVibration:" + origSoundVibration);
        HashMap<ImConversationData, List<MessageListItemData>> contacts = new HashMap<>();
        HashMap<ImConversationData, List<MessageListItemData>> contactsSms = new HashMap<>();

        int overallCount = mImData.getNumberOfUnreadMessages();
        boolean increased = mUnreadCount < overallCount;
        Log.d(TAG, "updateIMSMSNotification - mUnreadCount:" + mUnreadCount
                + ", overallCount:" + overallCount);
        // Sound or vibration is allowed only when the caller permits it and the unread count
        // actually rose since the last pass.
        origSoundVibration = origSoundVibration && increased;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int size = imMessagesMap.entrySet().size();
            // When several conversations are updated after an increase, only the last one alerts.
            // Example: with 3 conversations, alerting happens only when i == 2, which avoids three
            // alerts for a single change.
            boolean soundVibration = increased && size > 1 ? false : origSoundVibration;

            List<Long> imTimes = new ArrayList<>();
            List<Long> smsTimes = new ArrayList<>();
            int i = 0;
            for (Map.Entry<Long, List<MessageListItemData>> entry : imMessagesMap.entrySet()) {
                if (increased && i == size - 1) {
                    soundVibration = true;
                    Log.d(TAG, "updateIMSMSNotification - origSoundVibration:" + soundVibration
                            + ", size:" + size + ", i:" + i);
                }
                i++;
                ImConversationData conversationData = mImData.getConversationById(entry.getKey());
                if (conversationData != null) {
                    if (conversationData.isGroupChat()) {
                        processingGroupChatIM(new ConversationListItemData(mAppContext, conversationData), entry.getValue(), soundVibration);
                    } else {
                        processingIM(conversationData, entry.getValue(), soundVibration);
                    }
                    if (conversationData.isSMSType()) {
                        smsTimes.add(conversationData.getModTime());
                        contactsSms.put(conversationData, entry.getValue());
                    } else {
                        imTimes.add(conversationData.getModTime());
                        contacts.put(conversationData, entry.getValue());
                    }
                }
            }
            // These values are flags, not counts: 1 means at least one conversation of that kind
            // exists.
            int sizeIm = contacts.size() >= 1 ? 1 : 0;
            int sizeSms = contactsSms.size() >= 1 ? 1 : 0;
            if (sizeIm != 0 || sizeSms != 0) {
                // Each summary is built and recorded under its own type, whichever conversation
                // notification was posted last.
                if (sizeIm != 0) {
                    NotificationCompat.Builder builder = createSummaryBuilder(GROUP_SUMMARY_ID_IM, ENotificationType.UnreadIM);
                    // imTimes is non-empty whenever sizeIm is 1, so Collections.max cannot throw
                    // here.
                    builder.setWhen(Collections.max(imTimes));
                    if (NotificationHelper.postNotification(GROUP_SUMMARY_ID_IM, builder.build(), mNotificationManager)) {
                        NotificationHelper.mActiveNotificationsMap.computeIfAbsent(ENotificationType.UnreadIM, t -> new HashSet<>()).add(GROUP_SUMMARY_ID_IM);
                    }
                }
                if (sizeSms != 0) {
                    NotificationCompat.Builder builder = createSummaryBuilder(GROUP_SUMMARY_ID_SMS, ENotificationType.UnreadSMS);
                    builder.setWhen(Collections.max(smsTimes));
                    if (NotificationHelper.postNotification(GROUP_SUMMARY_ID_SMS, builder.build(), mNotificationManager)) {
                        NotificationHelper.mActiveNotificationsMap.computeIfAbsent(ENotificationType.UnreadSMS, t -> new HashSet<>()).add(GROUP_SUMMARY_ID_SMS);
                    }
                }
            }
        } else {
            for (Map.Entry<Long, List<MessageListItemData>> entry : imMessagesMap.entrySet()) {
                ImConversationData conversationData = mImData.getConversationById(entry.getKey());
                if (conversationData != null) {
                    if (conversationData.isSMSType()) {
                        contactsSms.put(conversationData, entry.getValue());
                    } else {
                        contacts.put(conversationData, entry.getValue());
                    }
                }
            }
            if (contacts.size() > 0) {
                processingIMForBelowN(contacts, origSoundVibration);
            }
            if (contactsSms.size() > 0) {
                processingIMForBelowN(contactsSms, origSoundVibration);
            }
        }
    }

    /**
     * A notification fires when the overall unread count rose, when a new conversation appeared,
     * or when any existing conversation gained items. Otherwise it falls back to comparing unread
     * database messages against the previous per-conversation size.
     */
    private boolean shouldFireNotification(Map<Long, List<MessageListItemData>> newDataItem, Map<Long, List<MessageListItemData>> oldDataItem, boolean isFileTransfer) {
        if (mImData.getNumberOfUnreadMessages() > mUnreadCount) {
            return true;
        }
        if (newDataItem.size() > oldDataItem.size()) {
            return true;
        }
        for (Long convId : oldDataItem.keySet()) {
            if (newDataItem.containsKey(convId)) {
                int newMessagesSize = newDataItem.get(convId) != null ? newDataItem.get(convId).size() : 0;
                int oldMessagesSize = oldDataItem.get(convId) != null ? oldDataItem.get(convId).size() : 0;
                if (newMessagesSize > oldMessagesSize) {
                    return true;
                }
                List<InstantMessageData> unreadMessages = new ArrayList<>();
                List<InstantMessageData> unreadTransferredMessages = new ArrayList<>();
                List<InstantMessageData> allMessages = mImData.getUnreadMessagesForConversation(convId);
                for (InstantMessageData message : allMessages) {
                    // Messages with status 10 or 12 are counted as transferred. Note that the
                    // checks below pair the transfer path with non-transfer messages and the
                    // reverse.
                    if (message.getStatus() != 10 && message.getStatus() != 12) {
                        unreadMessages.add(message);
                    } else {
                        unreadTransferredMessages.add(message);
                    }
                }
                if (isFileTransfer) {
                    if (unreadMessages.size() > oldMessagesSize) {
                        return true;
                    }
                } else {
                    if (unreadTransferredMessages.size() > oldMessagesSize) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This posts one MessagingStyle notification per conversation, keyed by a conversation-derived
     * id. Outgoing items are skipped, and the ids of the displayed messages are remembered so that
     * a swipe can mark them.
     */
    private void processingIM(ImConversationData data, List<MessageListItemData> items, boolean origSoundVibration) {
        if (!mIsNotificationsEnabled || (!mIsNotificationsSMSEnabled && !mIsNotificationsIMEnabled)) {
            NotificationHelper.cancelNotifications(ENotificationType.UnreadIM, mNotificationManager);
            NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS, mNotificationManager);
            return;
        }

        if (!mIsNotificationsSMSEnabled) {
            NotificationHelper.cancelNotifications(ENotificationType.UnreadSMS, mNotificationManager);
        }
        if (!mIsNotificationsIMEnabled) {
            NotificationHelper.cancelNotifications(ENotificationType.UnreadIM, mNotificationManager);
        }
        boolean imType = data.isImType();
        // An empty list cancels this conversation's notification instead of posting an empty one.
        if (items.size() == 0) {
            NotificationHelper.cancelNotifications(NotificationHelper.generateNotificationId(data.getId()), imType ?
                    ENotificationType.UnreadIM : ENotificationType.UnreadSMS, mNotificationManager);
            return;
        }
        ENotificationType notificationType = imType ?
                ENotificationType.UnreadIM : ENotificationType.UnreadSMS;
        String intentAction = imType ? "NOTIFICATION_UNREAD_IM" : "NOTIFICATION_UNREAD_SMS";
        int resImage = imType ? R.drawable.ic_stat_notify_im : R.drawable.ic_stat_notify_sms;
        String smallText = imType ? mAppContext.getString(R.string.tSingleUnreadIm) :
                mAppContext.getString(R.string.tSingleUnreadSms);
        String bigText = imType ? mAppContext.getString(R.string.tMultipleUnreadIm) :
                mAppContext.getString(R.string.tMultipleUnreadSms);
        ConversationListItemData convData = new ConversationListItemData(mAppContext, data);

        String displayName = getDisplayName(convData, data);
        Bitmap icon = convData.avatar;
        int notificationId = NotificationHelper.generateNotificationId(data.getId());
        synchronized (NotificationHelper.mNotificationParams) {
            NotificationHelper.mNotificationParams.imConversationId = data.getId();
            NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(mAppContext.getString(R.string.tYou));
            ArrayList<Long> ids = new ArrayList<>();
            for (MessageListItemData item : items) {
                if (item.isOutgoing()) continue;
                messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(item.getMessage(), item.getModTime(), displayName));
                ids.add(item.getId());
            }
            mCurrentMessageIdsNotificationMap.put(notificationId, ids);
            int unreadMessages = mImData.getNumberOfUnreadMessagesForConversation(data.getId());
            // The format for multiple messages takes the per-conversation unread count. For example, 4
            // unread messages fill the format with 4, and exactly 1 uses the singular text.
            String text = unreadMessages == 1 ? smallText : String.format(bigText, unreadMessages);
            NotificationHelper.updateNotificationParams(notificationId, resImage, null, displayName, null,
                    text, items.size(), intentAction, notificationType, icon, origSoundVibration, 0, data.getModTime());
            NotificationCompat.Builder builder = createNotificationBuilder();
            builder.setStyle(messagingStyle);
            builder.setColor(Coloring.get().decodeColor(mSettings.getStr(ESetting.ColorBrandTint)));
            addActionButtons(builder);
            createNotification(builder);
        }
    }

    private String getDisplayName(ConversationListItemData convData, ImConversationData data) {
        return TextUtils.isEmpty(convData.firstName) && TextUtils.isEmpty(convData.lastName) ?
                new ParticipantsSet(data.getParticipants()).getParticipantsString() :
                TextUtils.isEmpty(convData.firstName) ? convData.lastName : TextUtils.isEmpty(convData.lastName) ?
                        convData.firstName : convData.firstName + " " + convData.lastName;
    }

    /**
     * This is the path below Android N, with a single inbox notification for the whole map. It is
     * keyed by the type ordinal, so a later call replaces the earlier one instead of stacking.
     */
    private void processingIMForBelowN(HashMap<ImConversationData, List<MessageListItemData>> contacts, boolean soundVibration) {
        int iconResource = R.drawable.ic_stat_notify_im;
        boolean multi = true;
        String title;
        String summary;
        if (contacts.size() == 1) {
            multi = false;
            title = contacts.keySet().iterator().next().getParticipants();
            summary = mAppContext.getString(R.string.tOnlyOneConversation);
        } else {
            title = mAppContext.getString(R.string.tMultipleChats);
            summary = mAppContext.getString(R.string.tMultipleChats);
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // inboxLine holds the last entry with a message, and that is the text shown when there is
        // at most one unread message.
        String inboxLine = "";
        String displayName = "";
        int totalNumberOfMessages = 0;
        boolean isSms = true;
        ArrayList<Long> messagesIds = new ArrayList<>();
        synchronized (NotificationHelper.mNotificationParams) {
            for (Map.Entry<ImConversationData, List<MessageListItemData>> entry : contacts.entrySet()) {
                ImConversationData data = entry.getKey();
                totalNumberOfMessages += mImData.getNumberOfUnreadMessagesForConversation(data.getId());
                Log.d(TAG, "conversationId: " + data.getId());
                ConversationListItemData convData = new ConversationListItemData(mAppContext, data);
                boolean imType = data.isImType();
                // isSms stays true only if every conversation in the map is SMS; one IM conversation
                // turns the whole notification into the IM type.
                isSms = isSms && data.isSMSType() ? true : false;

                InstantMessageData message = mImData.getLastMessageForConversation(data.getId());
                String lastMessage = "";
                if (message != null) {
                    lastMessage = message.getMessage();
                }
                if (data.isGroupChat()) {
                    displayName = mAppContext.getString(R.string.tGroupChat);
                } else {
                    displayName = getDisplayName(convData, data);
                }
                if (!TextUtils.isEmpty(lastMessage)) {
                    inboxLine = displayName + ": " + lastMessage;
                    inboxStyle.addLine(inboxLine);
                    messagesIds.add(message.getId());
                }

                // A single conversation deep-links to itself; with several, the id -1 opens no
                // particular conversation.
                if (!multi) {
                    NotificationHelper.mNotificationParams.imConversationId = data.getId();
                } else {
                    NotificationHelper.mNotificationParams.imConversationId = -1;
                }
            }

            String intentAction;
            ENotificationType type;
            if (isSms) {
                intentAction = "NOTIFICATION_UNREAD_SMS";
                type = ENotificationType.UnreadSMS;
            } else {
                intentAction = "NOTIFICATION_UNREAD_IM";
                type = ENotificationType.UnreadIM;
            }
            // The swipe-tracking key is the type ordinal, which matches the notification id used below
            // this version.
            mCurrentMessageIdsNotificationMap.put(type.ordinal(), messagesIds);
            NotificationHelper.updateNotificationParams(type.ordinal(), iconResource, null, title,
                    summary, null, -1, intentAction, type, null, soundVibration, 0, System.currentTimeMillis());
            NotificationCompat.Builder builder = createNotificationBuilder();
            if (isSms) {
                builder.setSmallIcon(R.drawable.ic_stat_notify_sms);
            } else {
                builder.setSmallIcon(R.drawable.ic_stat_notify_im);
            }
            if (totalNumberOfMessages > 1) {
                inboxStyle.setSummaryText(mAppContext.getString(R.string.tTotalNumberOfSessions));
                if (isSms) {
                    inboxStyle.setBigContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadSms), totalNumberOfMessages));
                    builder.setContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadSms), totalNumberOfMessages));
                    NotificationHelper.mNotificationParams.intentAction = "NOTIFICATION_UNREAD_SMS";
                } else {
                    inboxStyle.setBigContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), totalNumberOfMessages));
                    builder.setContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), totalNumberOfMessages));
                    NotificationHelper.mNotificationParams.intentAction = "NOTIFICATION_UNREAD_IM";
                }
                builder.setStyle(inboxStyle);
            } else {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(inboxLine));
                builder.setContentText(inboxLine);
                if (isSms) {
                    builder.setContentTitle(mAppContext.getString(R.string.tSingleUnreadSms));
                } else {
                    builder.setContentTitle(mAppContext.getString(R.string.tSingleUnreadIm));
                }
            }
            builder.setNumber(contacts.size());
            addActionButtons(builder);
            createNotification(builder);
        }
    }

    /**
     * This serves both group IM and chat rooms. Chat rooms use their own id space and notification
     * type, and always show the available icon. Only incoming messages, or non-outgoing messages
     * in rooms, are recorded for swipe tracking.
     */
    private void processingGroupChatIM(ConversationListItemData data, List<MessageListItemData> items, boolean soundVibration) {
        ENotificationType type = ENotificationType.UnreadIM;
        String smallText = mAppContext.getString(R.string.tSingleUnreadIm);
        String bigText = mAppContext.getString(R.string.tMultipleUnreadIm);
        Bitmap icon;
        // A null chat API makes the group appear unavailable instead of throwing.
        boolean available = mImC.getChatApi() != null && mImC.getChatApi().isActive(data.id);
        int notificationId = NotificationHelper.generateNotificationId(data.id);
        if (data.isChatRoom) {
            type = ENotificationType.ChatRoom;
            notificationId = NotificationHelper.generateChatRoomNotificationId(data.id);
            available = true;
        }
        if (available) {
            icon = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.icon_group_available);
        } else {
            icon = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.icon_group_disabled);
        }
        // If decoding failed, fall back to the generic group avatar.
        if (icon == null) {
            icon = ((BitmapDrawable) mAppContext.getResources().getDrawable(R.drawable.groupchat_avatar)).getBitmap();
        }

        String text = items.size() == 1 ? smallText : String.format(bigText, items.size());

        // On N and later, the title and text are left null so that MessagingStyle supplies them.
        String cTitle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? null : mAppContext.getString(R.string.tGroupChat);
        String cText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? null : items.size() == 1 ? smallText
                : String.format(bigText, items.size());
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(mAppContext.getString(R.string.tYou));
        messagingStyle.setConversationTitle(mAppContext.getString(R.string.tGroupChat));
        if (data.isChatRoom) {
            messagingStyle.setConversationTitle(data.mucName);
            messagingStyle.setGroupConversation(true);
        }
        ArrayList<Long> ids = new ArrayList<>();
        for (MessageListItemData item : items) {
            if (item.isOutgoing()) {
                messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(item.getMessage(), item.getModTime(), mAppContext.getString(R.string.tYou)));
            } else if (item.isIncoming() || data.isChatRoom && !item.isOutgoing()) {
                String displayName;
                // This blocks the calling thread on the contact lookup, so it must run off the
                // main thread, as the io subscribers do.
                Contact contact = mController.getContactsCtrl().getEvents().getContactsApi().getContact().byNumber(item.getJid()).asMaybe().blockingGet();
                if (contact == null) {
                    Buddy buddy;
                    if (data.isChatRoom && data.owner != null && item.isLocal()) {
                        buddy = Controllers.get().buddy.getBuddyByNewKey(data.owner.getKey());
                    } else {
                        String key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, data.accountId, item.getJid());
                        buddy = Controllers.get().buddy.getBuddyByNewKey(key);
                    }
                    if (buddy != null) {
                        displayName = buddy.getDisplayName();
                    } else {
                        displayName = (data.isChatRoom && data.owner != null && item.isLocal())
                                ? ImpsUtils.removeDomainFromAddress(data.owner.getRemoteAddress()) :
                                ImpsUtils.removeDomainFromAddress(item.getJid());
                    }
                } else {
                    displayName = contact.getDisplayName();
                }
                messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(item.getMessage(), item.getModTime(), displayName));
                ids.add(item.getId());
            }
        }
        mCurrentMessageIdsNotificationMap.put(notificationId, ids);
        String intentAction = data.isChatRoom ? "INTENT_NOTIFICATION_UNREAD_CHAT_ROOM" : "NOTIFICATION_UNREAD_IM";
        // No notification is posted when nothing was added to the style. The id map is still
        // updated before this point.
        if (messagingStyle.getMessages().size() == 0) return;
        synchronized (NotificationHelper.mNotificationParams) {
            NotificationHelper.mNotificationParams.imConversationId = data.id;
            NotificationHelper.updateNotificationParams(notificationId, R.drawable.ic_stat_notify_im, null, cTitle, cText, text, -1, intentAction, type, icon, soundVibration, 0, data.modificationTime);
            NotificationCompat.Builder builder = createNotificationBuilder();
            builder.setStyle(messagingStyle);
            builder.setColor(Coloring.get().decodeColor(mSettings.getStr(ESetting.ColorBrandTint)));
            addActionButtons(builder);
            createNotification(builder);
        }
    }


    /**
     * Each conversation gets one notification. Several transfers collapse into a multiple-transfer
     * notification keyed by the conversation. A single transfer shows either its progress, with a
     * cancel action, or its message, and only the latter alerts.
     */
    private void updateFileTransferNotification(Map<Long, List<MessageListItemData>> currentMessagesMap) {
        String text;
        ENotificationType notificationType;
        int iconResource = R.drawable.ic_notif_file;
        // The decline intent and soundVibration are reset per entry, so values set for one
        // conversation do not carry over to the entries after it.
        PendingIntent declineFileTransferPendingIntent = null;
        int priority = 3;
        boolean soundVibration = false;
        for (Map.Entry<Long, List<MessageListItemData>> entry : currentMessagesMap.entrySet()) {
            declineFileTransferPendingIntent = null;
            soundVibration = false;
            List<MessageListItemData> data = entry.getValue();
            synchronized (NotificationHelper.mNotificationParams) {
                NotificationHelper.mNotificationParams.imConversationId = entry.getKey();
                int notificationId;
                if (data.size() > 1) {
                    text = mAppContext.getString(R.string.tSentMultipleFiles);
                    notificationType = ENotificationType.FileTransferMultiple;
                    notificationId = NotificationHelper.generateFileTransferNotificationId(entry.getKey());
                } else {
                    MessageListItemData dataItem = data.get(0);
                    if (FileTransferExtensionsKt.isInProgress(dataItem)) {
                        text = String.format(mAppContext.getString(R.string.tSentFilePercentage), dataItem.getFileTransferProgress());
                        Intent declineFileTransferIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                        declineFileTransferIntent.setAction("NOTIFICATION_DECLINE_FILE_TRANSFER");
                        declineFileTransferIntent.putExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", dataItem.getId());
                        declineFileTransferPendingIntent = PendingIntent.getService(mAppContext, NotificationHelper.generateFileTransferNotificationId(dataItem.getId()), declineFileTransferIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        text = dataItem.getMessage();
                        soundVibration = true;
                    }
                    notificationType = ENotificationType.FileTransfer;
                    NotificationHelper.mNotificationParams.data = dataItem;
                    notificationId = NotificationHelper.generateFileTransferNotificationId(dataItem.getId());
                }
                ImConversationData imData = mImData.getConversationById(entry.getKey());
                ConversationListItemData convData = new ConversationListItemData(mAppContext, imData);
                NotificationHelper.updateNotificationParams(notificationId, iconResource, null, getDisplayName(convData, imData), text,
                        null, 0, "INTENT_NOTIFICATION_FILE_TRANSFER", notificationType, convData.avatar, soundVibration, priority, imData.getModTime());
                NotificationCompat.Builder builder;
                // Cached builders are reused so progress updates replace the text in place; together
                // with setOnlyAlertOnce, this avoids re-alerting on each percentage.
                if (NotificationHelper.mCachedBuilders.get(notificationId) != null) {
                    builder = NotificationHelper.mCachedBuilders.get(notificationId);
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                    builder.setContentText(text);
                } else {
                    builder = createNotificationBuilder();
                    builder.setColor(Coloring.get().decodeColor(mSettings.getStr(ESetting.ColorBrandTint)));
                    NotificationHelper.mCachedBuilders.put(notificationId, builder);
                }
                // The action list is cleared so that the actions do not pile up on a reused builder.
                builder.mActions.clear();
                if (declineFileTransferPendingIntent != null) {
                    builder.addAction(R.drawable.ic_notif_transfer_declined, mAppContext.getString(R.string.tCancel), declineFileTransferPendingIntent);
                }

                addActionButtons(builder);
                createNotification(builder);
            }
        }
    }

    private void updateChatRoom(Map<Long, List<MessageListItemData>> unreadIncomingChatRoomMessages, boolean soundVibration) {
        Log.d("LOG_TAG", "updateChatRoom: size: " + unreadIncomingChatRoomMessages.size());
        List<Long> modTimes = new ArrayList<>();
        for (Map.Entry<Long, List<MessageListItemData>> currentRoom : unreadIncomingChatRoomMessages.entrySet()) {
            ChatRoom chatRoom = mImData.getChatRoomRepo().getChatRoom(currentRoom.getKey());
            if (chatRoom != null) {
                modTimes.add(chatRoom.getModTime());
                processingGroupChatIM(new ConversationListItemData(mAppContext, chatRoom), currentRoom.getValue(), soundVibration);
            }
        }
        // A summary is posted only on N and later, which group child notifications; it carries the
        // newest room modification time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && unreadIncomingChatRoomMessages.size() >= 1) {
            Set<Integer> existingNotifications = NotificationHelper.mActiveNotificationsMap.get(ENotificationType.ChatRoom);
            if (existingNotifications == null) {
                existingNotifications = new HashSet<>();
                NotificationHelper.mActiveNotificationsMap.put(ENotificationType.ChatRoom, existingNotifications);
            }
            NotificationCompat.Builder builder = createSummaryBuilder(GROUP_SUMMARY_ID_CHAT_ROOM, ENotificationType.ChatRoom);
            // modTimes can be empty if no room resolved, and then Collections.max throws
            // NoSuchElementException.
            builder.setWhen(Collections.max(modTimes));
            if (NotificationHelper.postNotification(GROUP_SUMMARY_ID_CHAT_ROOM, builder.build(), mNotificationManager)) {
                existingNotifications.add(GROUP_SUMMARY_ID_CHAT_ROOM);
            }
        }
    }

    /**
     * This builds a group summary that carries the sound and vibration for its group. Children use
     * GROUP_ALERT_SUMMARY, so only the summary alerts. Any type other than IM, SMS or ChatRoom
     * throws.
     */
    private NotificationCompat.Builder createSummaryBuilder(int id, ENotificationType type) {
        int accentColor = Coloring.get().decodeColor(mSettings.getStr(ESetting.ColorBrandTint));
        String channelId = type == ENotificationType.ChatRoom ? "chat_room_summary_channel_id" :
                "im_summary_channel_id";
        // The sound and vibration settings below take effect only below Android O; from O on, the
        // summary channel's settings decide.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, channelId)
                .setColor(accentColor)
                .setContentTitle(mAppContext.getString(R.string.app_name))
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        if (mController.getPresenceCtrl().getEvents().getPresence().getStatus() != EPresenceStatus.DoNotDisturb) {
            boolean alertSound = mSettings.getBool(ESetting.ImAlertSound);
            boolean alertVibration = mSettings.getBool(ESetting.ImAlertVibration);
            if (mSettings.getBool(ESetting.NoImAlertWhileOnCall) && mController.getPhoneCtrl().getEvents().getCallCount() > 0) {
                alertSound = false;
                alertVibration = false;
            }

            if (alertSound && (type == ENotificationType.UnreadIM || type == ENotificationType.UnreadSMS ||
                    type == ENotificationType.ChatRoom)) {
                String tone = null;
                if (Utils.System.isChromebook(mAppContext)) { // Chromebooks use a dedicated notification sound
                    tone = "android.resource://" + mAppContext.getPackageName() + "/raw/chromebook_im_sound";
                } else {
                    tone = mSettings.getStr(ESetting.ImAlertTextTone);
                }
                // External sounds can't be reproduced without STORAGE_PERMISSION
                boolean isExternal = tone.contains("/external/");
                boolean hasStoragePermission = PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (isExternal && !hasStoragePermission) {
                    tone = mAppContext.getString(R.string.tSilentRingtone);
                }

                if (!TextUtils.isEmpty(tone)) {
                    builder.setSound(Uri.parse(tone));
                }
            }
            if (alertVibration) {
                builder.setVibrate(new long[]{0, 1000, 1000});
            }

        }
        Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        if (type == ENotificationType.UnreadIM) {
            intent.setAction("NOTIFICATION_UNREAD_IM");
            builder.setSmallIcon(R.drawable.ic_stat_notify_im).setGroup("NOTIFICATION_GROUP_IM");
        } else if (type == ENotificationType.UnreadSMS) {
            intent.setAction("NOTIFICATION_UNREAD_SMS");
            builder.setSmallIcon(R.drawable.ic_stat_notify_sms).setGroup("NOTIFICATION_GROUP_SMS");
        } else if (type == ENotificationType.ChatRoom) {
            intent.setAction("INTENT_NOTIFICATION_UNREAD_CHAT_ROOM");
            builder.setSmallIcon(R.drawable.ic_stat_notify_im).setGroup("NOTIFICATION_GROUP_CHAT_ROOM");
        } else {
            if (type != null) {
                Log.e(TAG, "type: " + type.name());
            }
            // A summary without a known group would be orphaned, so a wrong type fails fast
            // instead.
            throw new IllegalStateException("notification type should be set");
        }

        // The request code is the summary id, so each summary gets a distinct PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder;
    }

    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null)
            return remoteInput.getCharSequence("notification_key_text_reply");
        return null;
    }

    /**
     * This shows a brief "replied" status under a fixed negative id and removes it after 1000 ms
     * on the main handler.
     */
    private void buildReply() {
        Notification repliedNotification = new Notification.Builder(mAppContext)
                .setSmallIcon(R.drawable.ic_stat_notify_im)
                .setContentText(mAppContext.getString(R.string.tMessageReplied)).build();
        NotificationHelper.postNotification(REPLY_STATUS_ID, repliedNotification, mNotificationManager);
        mHandler.postDelayed(() -> NotificationHelper.cancelNotification(REPLY_STATUS_ID, mNotificationManager), 1000);
    }

    /**
     * This hides a conversation's notification and removes the group summary when it was the last
     * child. After NotificationsSnoozeTime seconds, the notification and summary are re-posted
     * from the current unread messages, on an io thread since the contact lookups block. Every
     * pending snooze is disposed in destroy.
     */
    public void snooze(final int notificationToCancel, final long conversationId) {
        ImConversationData session = mImC.getImData().getConversationById(conversationId);
        if (session == null) return;
        boolean imType = session.isImType();
        if (imType) {
            NotificationHelper.cancelNotifications(notificationToCancel, ENotificationType.UnreadIM, mNotificationManager);
            // The IM branch drops the summary at size <= 1, while the SMS branch requires exactly
            // 1.
            if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null &&
                    NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM).size() <= 1) {
                NotificationHelper.cancelNotifications(GROUP_SUMMARY_ID_IM, ENotificationType.UnreadIM, mNotificationManager);
                if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                    NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM).remove(GROUP_SUMMARY_ID_IM);
                }
            }
        } else {
            NotificationHelper.cancelNotifications(notificationToCancel, ENotificationType.UnreadSMS, mNotificationManager);
            if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null &&
                    NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS).size() == 1) {
                NotificationHelper.cancelNotifications(GROUP_SUMMARY_ID_SMS, ENotificationType.UnreadSMS, mNotificationManager);
                if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null) {
                    NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS).remove(GROUP_SUMMARY_ID_SMS);
                }
            }
        }

        mSnoozeRunnable = () -> {
            ImConversationData conversationData = mImC.getImData().getConversationById(conversationId);
            if (conversationData == null)
                return;
            ConversationListItemData convData = new ConversationListItemData(mAppContext, conversationData);
            List<MessageListItemData> data = mapInstantMessagesDataWithUniqueData(mImC.getImData().getUnreadMessagesForConversation(conversationData.getId()));
            if (data == null || data.size() == 0)
                return;
            boolean soundVibration = true;
            if (conversationData.isGroupChat()) {
                processingGroupChatIM(convData, data, soundVibration);
            } else {
                processingIM(conversationData, data, soundVibration);
            }
            if (conversationData.isImType()) {
                if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                    Set<Integer> existingNotifications = NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM);
                    if (existingNotifications != null && !existingNotifications.contains(GROUP_SUMMARY_ID_IM) && existingNotifications.size() >= 1) {
                        NotificationCompat.Builder builder = createSummaryBuilder(GROUP_SUMMARY_ID_IM, ENotificationType.UnreadIM);
                        builder.setWhen(conversationData.getModTime());
                        if (NotificationHelper.postNotification(GROUP_SUMMARY_ID_IM, builder.build(), mNotificationManager)) {
                            existingNotifications.add(GROUP_SUMMARY_ID_IM);
                        }
                    }
                }
            } else {
                if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null) {
                    Set<Integer> existingNotifications = NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS);
                    if (existingNotifications != null && !existingNotifications.contains(GROUP_SUMMARY_ID_SMS) && existingNotifications.size() >= 1) {
                        NotificationCompat.Builder builder = createSummaryBuilder(GROUP_SUMMARY_ID_SMS, ENotificationType.UnreadSMS);
                        builder.setWhen(conversationData.getModTime());
                        if (NotificationHelper.postNotification(GROUP_SUMMARY_ID_SMS, builder.build(), mNotificationManager)) {
                            existingNotifications.add(GROUP_SUMMARY_ID_SMS);
                        }
                    }
                }
            }
        };
        // The setting is in seconds, so a value of 30 becomes 30000 ms.
        int snoozeTimeMs = mSettings.getInt(ESetting.NotificationsSnoozeTime) * 1000;
        mCompositeDisposable.add(Schedulers.io().scheduleDirect(mSnoozeRunnable, snoozeTimeMs, TimeUnit.MILLISECONDS));
    }

    private void clearMessagesFromCurrentMap(boolean isIm) {
        Iterator<Map.Entry<Long, List<MessageListItemData>>> iterator = mCurrentImNotificationMap.entrySet().iterator();
        while (iterator.hasNext()) {
            ImConversationData sessionData = mImData.getConversationById(iterator.next().getKey());
            if (sessionData != null) {
                if (isIm && sessionData.isImType() || !isIm && sessionData.isSMSType()) {
                    iterator.remove();
                }
            }
        }
        Iterator<Map.Entry<Long, List<MessageListItemData>>> iterator1 = mCurrentFileTransferNotificationMap.entrySet().iterator();
        while (iterator1.hasNext()) {
            ImConversationData sessionData = mImData.getConversationById(iterator1.next().getKey());
            if (sessionData != null) {
                if (isIm && sessionData.isImType() || !isIm && sessionData.isSMSType()) {
                    iterator1.remove();
                }
            }
        }
    }

    /**
     * On N and later, each conversation has its own notification id. Below N, the shared per-type
     * id is cancelled, which removes the whole inbox notification.
     */
    private void cancelUnreadMessages(ImConversationData data) {
        if (data == null) return;
        boolean imType = data.isImType();
        int notificationId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationId = NotificationHelper.generateNotificationId(data.getId());
        } else {
            if (imType) {
                notificationId = ENotificationType.UnreadIM.ordinal();
            } else {
                notificationId = ENotificationType.UnreadSMS.ordinal();
            }
        }
        NotificationHelper.cancelNotification(notificationId, mNotificationManager);
        if (imType) {
            if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadIM).remove(notificationId);
            }
        } else {
            if (NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null) {
                NotificationHelper.mActiveNotificationsMap.get(ENotificationType.UnreadSMS).remove(notificationId);
            }
        }
    }

    @Override
    public void onPresenceUpdate(OwnPresence yourPrevPresence, OwnPresence yourPresence) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (yourPrevPresence != null && yourPrevPresence.getStatus() == EPresenceStatus.DoNotDisturb) {
                if (yourPresence != null && yourPresence.getStatus() != EPresenceStatus.DoNotDisturb) {
                    updateUnreadMessagesNotification(ETypeMessage.All, true);
                }
            }
        }
    }

    @Override
    public void onBuddyRequestNumberChanged(int newRequestCount, int oldRequestCount) {

    }

    @Override
    public void onRemoteEndPresenceChanged(String accountUri, String buddyUri, EPresenceStatus status, String note) {

    }

    @Override
    public void onSubscriptionRequest() {

    }

    /**
     * This selects which message sources a refresh covers: everything, only one-on-one and SMS
     * conversations, or only chat rooms.
     */
    enum ETypeMessage {
        All,
        OneOnOne,
        ChatRoom
    }
}
