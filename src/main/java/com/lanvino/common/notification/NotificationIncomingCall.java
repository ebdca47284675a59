/*
 * Posts and keeps up to date the ringing notification for incoming calls. It listens to call
 * events and builds each notification from the shared NotificationHelper.mNotificationParams. It
 * cancels that notification by call id when the call becomes active or ends, or when it is
 * answered or declined from the notification. Each update fills the shared params under their
 * lock, then runs createNotificationBuilder, addActionButtons and createNotification in that
 * order, because all three read those params. Ringing is silenced by reposting a silent type when
 * the screen turns off or the device is turned face down, tracked through mShouldSilence and
 * mCurrentFacing. On Android O and later, sound and vibration come from the channels created here;
 * on older versions the builder sets them itself.
 */
package com.lanvino.common.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents;
import com.lanvino.common.controller.notifications.NotificationParams.CallNotification;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.helpers.QuickRensponseActive;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.FriendUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Registers itself as a calls API listener in its constructor and removes itself in destroy. The
 * constructor is package-private, so instances are made only from within this package.
 */
public class NotificationIncomingCall extends AbstractNotification implements ICallsApiListener {
    private static final String TAG = "NotificationIncomingCall";
    private final Context mAppContext;
    private final IPhoneCtrlEvents mPhoneC;
    private final NotificationManagerCompat mNotificationManager;
    private final Settings mSettings;
    private final Controller mController;
    /**
     * May be null when the system offers no sensor service. Every registration and unregistration
     * of the gravity listener checks for null first.
     */
    private SensorManager mSensorManager;
    /**
     * Last orientation the gravity listener saw. It starts as null, becomes FaceUp or FaceDown as
     * readings arrive, and is reset to None when a call ends.
     */
    private ESensorDevice mCurrentFacing;

    /**
     * Registered for the gravity sensor while an incoming call rings. It silences the call only on
     * a turn from FaceUp to FaceDown, not when the first reading is already face down. Example:
     * readings FaceUp then FaceDown call stopRinging once; further FaceDown readings change
     * nothing.
     */
    private SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The listener is registered for this same default gravity sensor, so the comparison
            // drops events from any other sensor.
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (event.sensor == sensor) {
                // In Android's sensor frame, values[2] is the gravity component along the z axis,
                // which points out of the screen, in m/s².
                final float z = event.values[2];
                // z below this value means the screen is facing down
                float limit = -9.316318F;

                // Any reading at or above the limit counts as FaceUp. For example, z = 0 with the
                // device standing on its edge is FaceUp.
                ESensorDevice facing = z < limit ? ESensorDevice.FaceDown : ESensorDevice.FaceUp;

                if (facing == ESensorDevice.FaceDown) {
                    // turned over from face up: silence the ringing
                    if (mCurrentFacing == ESensorDevice.FaceUp) {
                        stopRinging();
                    }
                    if (mCurrentFacing != facing) {
                        mCurrentFacing = facing;
                        Log.i(TAG, "DOWN");
                    }
                } else if (mCurrentFacing != facing) {
                    mCurrentFacing = facing;
                    Log.i(TAG, "UP");
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // We aren't using this method but it must be implemented.
        }
    };

    /**
     * Subscription made in the constructor to the quick-response observable; destroy disposes of
     * it.
     */
    private final Disposable mQuickRensponseActive;

    /**
     * None marks that no reading has been taken since the last call ended, so a first FaceDown
     * reading cannot count as a turn over.
     */
    public enum ESensorDevice {
        None, FaceDown, FaceUp;
    }

    // Kept across broadcasts, so once the screen has gone off during a ring, later SCREEN_ON and
    // USER_PRESENT broadcasts also repost the notification silently until no incoming call
    // remains; a new incoming call clears it.
    private boolean mShouldSilence;

    /**
     * Receives SCREEN_OFF, SCREEN_ON and USER_PRESENT. With no incoming call it only clears
     * mShouldSilence. Otherwise SCREEN_OFF sets the flag, and any broadcast that finds the flag
     * set reposts the incoming-call notification as silent.
     */
    private BroadcastReceiver mScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            CallInfo incomingCall = Controllers.get().phone.getCallsApi().getIncomingCall();
            if (incomingCall == null) {
                mShouldSilence = false;
                return;
            }
            if (Intent.ACTION_SCREEN_OFF.equals(i.getAction())) {
                    mShouldSilence = true;
            }

            if (mShouldSilence) {
                Log.d(TAG, "onReceive: ACTION_SCREEN_OFF");
                // On N and below, only the ringing IncomingCall and IncomingCallWithoutHeadsUp
                // types are cancelled before the repost; the two silent types are left as they
                // are.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    // on older versions the previous notification is dismissed before a new one is posted
                    NotificationHelper.cancelNotifications(
                            NotificationHelper.generateIncomingCallNotificationId(incomingCall.getCallId()),
                            ENotificationType.IncomingCall, mNotificationManager);
                    NotificationHelper.cancelNotifications(
                            NotificationHelper.generateIncomingCallNotificationId(incomingCall.getCallId()),
                            ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                }
                // Passes silentDisplay true and no forced non-heads-up type, so the repost is
                // IncomingCallSilent or IncomingCallSilentWithoutHeadsUp, depending on the
                // heads-up setting.
                updateIncomingPhoneNotification(
                        Controllers.get().phone.getCallsApi().getIncomingCall(),
                        mShouldSilence,
                        false);
            }
        }
    };

    /**
     * Makes three registrations that destroy undoes: the calls API listener, the screen-state
     * receiver and the quick-response subscription. The notification channels are created once,
     * here.
     */
    NotificationIncomingCall(Context appContext, Controller controller, NotificationManagerCompat notificationManager) {
        mAppContext = appContext;
        mController = controller;
        mNotificationManager = notificationManager;
        mPhoneC = mController.getPhoneCtrl().getEvents();
        mSettings = Settings.get(this.mAppContext);

        mPhoneC.getCallsApi().addListener(this);
        mSensorManager = (SensorManager) mAppContext.getSystemService(Context.SENSOR_SERVICE);
        listenForScreenTurningOff();

        createNotificationChannel();
        // Each emission reposts the current incoming call with forceDisplayWithoutHeadsUp true,
        // which always gives IncomingCallSilentWithoutHeadsUp. soundVibration stays true, but the
        // builder adds sound and vibration only for the two ringing types. A null incoming call
        // makes the update do nothing, and errors go to CrashInDebug.
        mQuickRensponseActive = QuickRensponseActive.INSTANCE.getObservable()
                .subscribe(
                        (s) -> updateIncomingPhoneNotification(
                                Controllers.get().phone.getCallsApi().getIncomingCall(),
                                false, true),
                        (e) -> CrashInDebug.with(TAG, e));
    }

    @Override
    NotificationCompat.Builder createNotificationBuilder() {
        NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(mAppContext, mController);

        // soundVibration is false for silent displays, which skips all ringtone and vibration
        // setup on the builder.
        if (NotificationHelper.mNotificationParams.soundVibration) {
            boolean shouldPlayRingtone = mSettings.getBool(ESetting.PlayRingtone);
            boolean shouldVibrate = mSettings.getBool(ESetting.Vibrate);

            IPresenceCtrlEvents presenceCtrlEvents = mController.getPresenceCtrl().getEvents();
            // Sound and vibration are set on the builder only when presence is not Do Not Disturb
            // and the device runs below Android O. From O onward the builder adds neither, which
            // leaves them to the notification channel.
            if (presenceCtrlEvents.getPresence().getStatus() != EPresenceStatus.DoNotDisturb && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // A second counted call makes the new call neither ring nor vibrate. Example: a
                // call count of 2 clears both flags, while a count of 1 keeps the settings as they
                // are.
                if (this.mPhoneC.getCallCount() > 1) {
                    shouldPlayRingtone = false;
                    shouldVibrate = false;
                }
                if (shouldPlayRingtone && (NotificationHelper.mNotificationParams.type == ENotificationType.IncomingCall
                        || NotificationHelper.mNotificationParams.type == ENotificationType.IncomingCallWithoutHeadsUp)) {
                    // Starts empty, so an empty result from prepareRingtoneUri leaves the builder
                    // with no sound.
                    String ringtoneUri = "";
                    // On Chromebooks the ringtone packaged in the app's raw resources is used,
                    // ignoring contact and settings ringtones.
                    if (Utils.System.isChromebook(mAppContext)) {
                        String PACKAGE_NAME = mAppContext.getPackageName();
                        ringtoneUri = "android.resource://" + PACKAGE_NAME + "/raw/chromebook_ringtone";
                    } else {
                        //for Android phones/tablets
                        ringtoneUri = prepareRingtoneUri();
                    }
                    if (!TextUtils.isEmpty(ringtoneUri)) {
                        builder.setSound(Uri.parse(ringtoneUri), AudioManager.STREAM_NOTIFICATION);
                        Log.i(TAG, "playRingtone: ringtone uri = " + ringtoneUri);
                    }
                }
                if (shouldVibrate && (NotificationHelper.mNotificationParams.type == ENotificationType.IncomingCall
                        || NotificationHelper.mNotificationParams.type == ENotificationType.IncomingCallWithoutHeadsUp)) {
                    // Android vibration pattern: wait 0 ms, vibrate 1000 ms, then pause 1000 ms.
                    long[] vibrate = {0, 1000, 1000};
                    builder.setVibrate(vibrate);
                }
            }
        }
        // A tap on the notification body opens the call activity with the params' intentAction.
        Intent callActivityIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());


        // The brand tint setting gives the accent color, and setColorized fills the background
        // with it.
        builder.setColor(Coloring.get().decodeColor(mSettings.getStr(ESetting.ColorBrandTint)));
        builder.setColorized(true); //this will color background with color from setColor
        callActivityIntent.setAction(NotificationHelper.mNotificationParams.intentAction);
        // Uses the notification id as the request code. FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with the same id, so a tap carries the action of the latest post.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, NotificationHelper.mNotificationParams.notificationID, callActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setCategory(Notification.CATEGORY_CALL);
        // Swiping the notification away is reported through this delete intent, which carries the
        // id and the type. handleAction reads a type under notification_dismissed_type in its
        // NOTIFICATION_DISMISSED branch.
        builder.setDeleteIntent(NotificationHelper.createOnDismissedIntent(mAppContext, NotificationHelper.mNotificationParams.notificationID, NotificationHelper.mNotificationParams.type));
        return builder;

    }

    @Override
    void addActionButtons(NotificationCompat.Builder builder) {
        // Only heads-up displays get a full-screen intent and buttons: the setting must be on and
        // the type must be IncomingCall or IncomingCallSilent. Both non-heads-up types get
        // neither.
        if (mSettings.getBool(ESetting.NotificationsUseHeadsUp)
                && (NotificationHelper.mNotificationParams.type == ENotificationType.IncomingCall || NotificationHelper.mNotificationParams.type == ENotificationType.IncomingCallSilent)) {
            Intent fullScreenIntent = new Intent();
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(mAppContext, NotificationHelper.mNotificationParams.notificationID,
                    fullScreenIntent, 0);
            builder.setFullScreenIntent(fullScreenPendingIntent, true);
            // account stays null unless the FeatureGenband setting is on. The primary account
            // comes first, with the incoming call's own account as the fallback.
            Account account = null;
            if (mSettings.getBool(ESetting.FeatureGenband)) {
                account = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
                if (account == null && mPhoneC.getCallsApi().getIncomingCall() != null) {
                    account = mController.getAccountsCtrl().getEvents().getAccount(
                            mPhoneC.getCallsApi().getIncomingCall().getAccountId());
                }
            }
            // Decline and Answer buttons are added when no account was found or FriendUtils
            // reports CCCD disabled for that account. Otherwise the notification carries only the
            // full-screen intent.
            if (account == null || !FriendUtils.isCCCDEnabledForAccount(account, mAppContext)) {
                Intent declineIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                declineIntent.setAction("NOTIFICATION_DECLINE_CALL");
                // The cast holds because updateIncomingPhoneNotification stores a CallNotification
                // in the params before it calls this method.
                CallNotification callNotification = (CallNotification) NotificationHelper.mNotificationParams.data;
                declineIntent.putExtra("NOTIFICATION_DECLINE_CALL_ID_EXTRA", callNotification.callId);
                // Decline and answer share the notification id as request code but differ in
                // action, so they are distinct pending intents. FLAG_UPDATE_CURRENT puts the
                // current call id extra into an existing one.
                PendingIntent declinePendingIntent = PendingIntent.getService(mAppContext,
                        NotificationHelper.mNotificationParams.notificationID, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.addAction(R.drawable.ic_notification_dissmis,
                        mAppContext.getString(R.string.tDecline),
                        declinePendingIntent);

                Intent answerIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                answerIntent.setAction("NOTIFICATION_ANSWER_CALL");
                answerIntent.putExtra("NOTIFICATION_ANSWER_CALL_ID_EXTRA", callNotification.callId);
                PendingIntent answerPendingIntent = PendingIntent.getService(mAppContext,
                        NotificationHelper.mNotificationParams.notificationID, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notification_answer,
                        mAppContext.getString(R.string.tAnswer),
                        answerPendingIntent);
            }
        }
    }

    @Override
    void createNotification(NotificationCompat.Builder builder) {
        // The wake lock taken here is released when the call becomes active or ends, or when it is
        // answered or declined from the notification.
        IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(mAppContext, true);
        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the notification's sound until it is cancelled or the
        // notification shade is opened. Any flags from the params are then ORed in.
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= NotificationHelper.mNotificationParams.flags;
        // Only a successful post is recorded in the active map.
        if (NotificationHelper.postNotification(NotificationHelper.mNotificationParams.notificationID, notification, mNotificationManager)) {
            NotificationHelper.addToActiveMap();
        }
    }

    @Override
    public void onNewCall(@NonNull CallInfo callInfo, boolean isActive) {

        if(!callInfo.isIncoming()) return; //from here only incoming calls are processed

        // Cleared before the first post so this call rings, even if the screen went off during an
        // earlier ring.
        mShouldSilence = false;
        updateIncomingPhoneNotification(callInfo);
        IContactsCtrlEvents contactsCtrlEvents = mController.getContactsCtrl().getEvents();
        // The lookup uses the call's search data. If no contact matches, the Maybe completes empty
        // and neither consumer runs, so the first notification stays as posted.
        contactsCtrlEvents.getContactsApi().getContact().byNumber(callInfo.getSearchData()).withAllData().asMaybe()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Contact>() {
                    @Override
                    public void accept(Contact contact) {
                        // The contact name is applied only while this call still exists, so a late
                        // lookup does not repost a notification for a call that has ended.
                        if (mPhoneC.getCallsApi().getCalls().contains(callInfo)) {
                            callInfo.setRemoteDisplayName(contact.getDisplayName());
                            Log.d(TAG, "onNewCall: contacts found");
                            updateIncomingPhoneNotification(callInfo);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, "Contacts error: " + throwable.getMessage());
                    }
                });

        if (mSensorManager != null) {
            // Unregistered when the call ends, when it is answered or declined from the
            // notification, or when its IncomingCall notification is dismissed.
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onActiveCallChanged(@NonNull CallInfo callInfo) {

    }

    @Override
    public void onCallUpdated(@NonNull CallInfo callInfo) {
        // Only the ACTIVE state matters. All four incoming types are cancelled for this call id
        // because any of them may be the one posted. The gravity listener stays registered until
        // onCallEnded.
        if (callInfo.getState() == ECallState.ACTIVE) {
            // stop the ringing of incoming call notification
            NotificationHelper.cancelNotifications(
                    NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                    ENotificationType.IncomingCall, mNotificationManager);
            NotificationHelper.cancelNotifications(
                    NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                    ENotificationType.IncomingCallSilent, mNotificationManager);
            NotificationHelper.cancelNotifications(
                    NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                    ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
            NotificationHelper.cancelNotifications(
                    NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                    ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
            IncomingCallWakeLock.INSTANCE.releaseWakeLock();
        }
    }

    /**
     * Runs for every ended call, incoming or not, since no incoming check is made here. It clears
     * every incoming type for the call id, releases the wake lock and stops the sensor.
     */
    @Override
    public void onCallEnded(@NonNull CallInfo callInfo, boolean isActive) {
        // Cancel both normal and silent notifications
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                ENotificationType.IncomingCall, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()),
                ENotificationType.IncomingCallSilent, mNotificationManager);
        IncomingCallWakeLock.INSTANCE.releaseWakeLock();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
            // Reset to None so the next call's first FaceDown reading is not taken as a turn from
            // FaceUp.
            mCurrentFacing = ESensorDevice.None;
        }
    }

    @Override
    public void onCaptureDevicesListUpdated() {

    }

    @Override
    public void onMediaInfoChanged(@NonNull MediaInfoChanges mediaInfoChanges) {

    }

    @Override
    public void onCallRecordingStatusChanged() {

    }

    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation eOrientation) {
    }

    @Override
    public void onCallRecordingStartRequested() {

    }

    /**
     * @param intent intent with the notification action to handle
     */
    @Override
    void handleAction(Intent intent) {
        // Handles three actions. A null intent, a missing action or any other action does nothing.
        if (intent == null || intent.getAction() == null) return;
        String intentAction = intent.getAction();
        switch (intentAction) {
            case "NOTIFICATION_DISMISSED":
                if (intent.getExtras() == null) return;
                intent.getExtras().getInt("notification_dismissed_id");
                // Only a dismissed IncomingCall declines the ringing call. Dismissing a silent or
                // non-heads-up type leaves the call and the sensor listener alone.
                ENotificationType notificationType = intent.getExtras().getParcelable("notification_dismissed_type");
                if (notificationType == ENotificationType.IncomingCall) {
                    if (mSensorManager != null) {
                        mSensorManager.unregisterListener(mSensorListener);
                    }
                    CallInfo incomingCall = mPhoneC.getCallsApi().getIncomingCall();
                    if (incomingCall != null) {
                        mPhoneC.incomingVoipCallDeclined(incomingCall.getCallId());
                    }
                }
                break;
            case "NOTIFICATION_DECLINE_CALL":
                // A missing extra gives call id 0, which is then used for both the cancels and the
                // decline.
                int idToDecline = intent.getIntExtra("NOTIFICATION_DECLINE_CALL_ID_EXTRA", 0);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(idToDecline),
                        ENotificationType.IncomingCall, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(idToDecline),
                        ENotificationType.IncomingCallSilent, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(idToDecline),
                        ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(idToDecline),
                        ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
                IncomingCallWakeLock.INSTANCE.releaseWakeLock();
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(mSensorListener);
                }
                mPhoneC.incomingVoipCallDeclined(idToDecline);
                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade after the button
                // press.
                mAppContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            case "NOTIFICATION_ANSWER_CALL":
                int idToAnswer = intent.getIntExtra("NOTIFICATION_ANSWER_CALL_ID_EXTRA", 0);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(idToAnswer),
                        ENotificationType.IncomingCall, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(idToAnswer),
                        ENotificationType.IncomingCallSilent, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(idToAnswer),
                        ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(idToAnswer),
                        ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
                IncomingCallWakeLock.INSTANCE.releaseWakeLock();
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(mSensorListener);
                }
                // answer() takes no id, so it answers whatever call the calls API holds as
                // incoming; idToAnswer is used only to cancel notifications.
                mPhoneC.getCallsApi().answer();
                Intent resultIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
                // NEW_TASK is required to start an activity from an application context. CLEAR_TOP
                // brings a running call activity to the front by clearing activities above it.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                resultIntent.setAction(Intent.ACTION_VIEW);
                resultIntent.putExtra("AVOID_WIZARD", true);
                Log.d(TAG, "Starting activity: " + resultIntent);
                mAppContext.startActivity(resultIntent);
                mAppContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
        }
    }
    /**
     * Creates custom ringtone URI if there is any or uses the system ringtone
     *
     * @return uri string for the ringtone to be used for the notification
     */
    @NonNull
    private String prepareRingtoneUri() {
        // Order of choice: the contact's ringtone, then the Ringtone setting, then the silent
        // ringtone string when the chosen URI is on external storage without
        // READ_EXTERNAL_STORAGE.
        CallInfo incomingCall = mPhoneC.getCallsApi().getIncomingCall();
        IContactsCtrlEvents contactsCtrlEvents = mController.getContactsCtrl().getEvents();
        String ringtoneUri = "";
        if (incomingCall != null) {
            // blockingGet blocks the calling thread until the lookup finishes and returns the
            // empty string when no contact matches.
            ringtoneUri = contactsCtrlEvents.getContactsApi().getContact()
                    .byNumber(incomingCall.getSearchData())
                    .asMaybe()
                    .map(Contact::getRingToneUri)
                    .blockingGet("");
        }
        if (TextUtils.isEmpty(ringtoneUri)) {
            Log.d(TAG, "playRingtone: using default ringtone, no ringtone found for user = "
                    + (incomingCall != null ? incomingCall.getRemoteUser() : "incomingCall is null"));
            ringtoneUri = mController.getSettingsCtrl().getEvents()
                    .getStr(ESetting.Ringtone);
        }
        // Example: any URI containing /external/ while READ_EXTERNAL_STORAGE is not granted
        // returns the silent ringtone resource string instead.
        if (ringtoneUri.contains("/external/")
                && !PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // fall back to silent ringtone, if we don't have the needed permission
            return mAppContext.getString(R.string.tSilentRingtone);
        }
        return ringtoneUri;
    }

    private void updateIncomingPhoneNotification(CallInfo callInfo) {
        updateIncomingPhoneNotification(callInfo, false, false);
    }

    /**
     * Picks the type from two flags and the heads-up setting. Examples: (false, false) with
     * heads-up on gives IncomingCall at IMPORTANCE_MAX. (true, false) with heads-up off gives
     * IncomingCallSilentWithoutHeadsUp at IMPORTANCE_DEFAULT. (any, true) always gives
     * IncomingCallSilentWithoutHeadsUp at IMPORTANCE_MAX.
     */
    private void updateIncomingPhoneNotification(@Nullable CallInfo callInfo, boolean silentDisplay, boolean forceDisplayWithoutHeadsUp) {
        Log.d(TAG, "Phone status changed, turnOffSoundAndVib: " + silentDisplay);

        // A null call, such as when no incoming call remains, turns every caller's update into a
        // no-op.
        if (callInfo == null) return;
        String username = callInfo.getRemoteDisplayName();
        String tickerText = mAppContext.getString(R.string.tIncomingCall);
        boolean soundVibration = !silentDisplay;
        ENotificationType notificationType;
        if (forceDisplayWithoutHeadsUp) {
            notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp;
        } else {
            notificationType = silentDisplay
                    ? ENotificationType.IncomingCallSilent
                    : ENotificationType.IncomingCall;
        }
        int notificationPriority = NotificationManager.IMPORTANCE_MAX;

        // The id depends only on the call id, so every type for one call shares it, and the
        // cancels elsewhere recompute it from the call id alone.
        int id = NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId());
        // With heads-up turned off in settings, displays use the non-heads-up types at default
        // importance, the silent one for silent displays, unless forced.
        if (!mSettings.getBool(ESetting.NotificationsUseHeadsUp) && !forceDisplayWithoutHeadsUp) {
            notificationType = silentDisplay
                    ? ENotificationType.IncomingCallSilentWithoutHeadsUp
                    : ENotificationType.IncomingCallWithoutHeadsUp;
            notificationPriority = NotificationManager.IMPORTANCE_DEFAULT;
        }

        // when is taken anew on every update, so each repost carries the current time.
        long when = System.currentTimeMillis();
        CallNotification callNotification = new CallNotification(callInfo.getRemoteUri(),
                callInfo.getRemoteDisplayName(), callInfo.getCallId(), callInfo.getAccountId());
        // The shared params are overwritten on every update. Builder, buttons and posting all read
        // them, so these steps must run in this order under the params' lock.
        synchronized (NotificationHelper.mNotificationParams) {
            NotificationHelper.mNotificationParams.data = callNotification;
            NotificationHelper.updateNotificationParams(id, R.drawable.ic_stat_notify_incall, null, tickerText,
                    username, null, -1, "com.lanvino.voip.action.ACTIVE_CALL",
                    notificationType,
                    null, soundVibration, notificationPriority, when);

            NotificationCompat.Builder b = createNotificationBuilder();
            // An ACTIVE call shows a running chronometer counted from when; because when is reset
            // on each update, the count restarts at zero on every repost.
            if (callInfo.getState() == ECallState.ACTIVE) {
                b.setUsesChronometer(true);
            }
            addActionButtons(b);
            createNotification(b);
        }
    }

    /**
     * Registers a ScreenOff listener for silencing the ringtone.
     */
    private void listenForScreenTurningOff() {
        // All three actions reach mScreenOff, but only SCREEN_OFF can set the silencing flag. The
        // receiver is registered on the application context and unregistered in destroy.
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        this.mAppContext.registerReceiver(mScreenOff, screenStateFilter);
    }

    /**
     * Public, and also called by the gravity listener; it does nothing when there is no incoming
     * call. It does not set mShouldSilence, so the screen receiver does not keep this silencing.
     */
    public void stopRinging() {
        CallInfo incomingCall = Controllers.get().phone.getCallsApi().getIncomingCall();
        if (incomingCall != null) {
            Log.d(TAG, "onSensorChanged: turn off the sound and vibration");
            // On N and below three types are cancelled here: the two that the screen-off path
            // cancels, plus IncomingCallSilentWithoutHeadsUp.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                // the same as for screen off, see comments there
                NotificationHelper.cancelNotifications(
                        NotificationHelper.generateIncomingCallNotificationId(incomingCall.getCallId()),
                        ENotificationType.IncomingCall, mNotificationManager);
                NotificationHelper.cancelNotifications(
                        NotificationHelper.generateIncomingCallNotificationId(incomingCall.getCallId()),
                        ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                NotificationHelper.cancelNotifications(
                        NotificationHelper.generateIncomingCallNotificationId(incomingCall.getCallId()),
                        ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
            }

            updateIncomingPhoneNotification(
                    Controllers.get().phone.getCallsApi().getIncomingCall(),
                    true,
                    false);//force silencing when the device is turned face down
        }
    }

    @Override
    void destroy() {
        // Undoes each registration made in the constructor, and the sensor listener of a call
        // still ringing.
        mPhoneC.getCallsApi().removeListener(this);
        // destroy must run only once, because a second unregisterReceiver for the same receiver
        // throws IllegalArgumentException.
        mAppContext.unregisterReceiver(mScreenOff);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
        if (mQuickRensponseActive != null) {
            mQuickRensponseActive.dispose();
        }
    }

    @Override
    void createNotificationChannel() {
        // On Android O and later, creates four channels in one group; on older versions it returns
        // after the null check.
        NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(TAG, "Notification manager is not created");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelGroupName = mAppContext.getString(R.string.tNotificationChannelGroupIncomingCall);
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("INCOMING_CALLS_GROUP_ID", channelGroupName));


            //Make sure to not have this channel anymore as we have rebuilt it
            notificationManager.deleteNotificationChannel("incoming_calls_channel_id");
            //IncomingCall
            String channelName = mAppContext.getString(R.string.tNotificationChannelIncomingCallsTitle);
            NotificationChannel channel = new NotificationChannel("incoming_calls_channel_id_updated", channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            // No delay, then eight 1000 ms vibrations each followed by a 1000 ms pause.
            long[] patternNew = { 0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000 };
            channel.setVibrationPattern(patternNew);

            channel.enableLights(true);
            // USAGE_NOTIFICATION_RINGTONE has the channel sound play as a ringtone, not as an
            // ordinary notification sound.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            Uri ringtone;
            if (Utils.System.isChromebook(mAppContext)) {
                String PACKAGE_NAME = mAppContext.getPackageName();
                ringtone = Uri.parse("android.resource://" + PACKAGE_NAME + "/raw/chromebook_ringtone");
            } else {
                // The sound comes from the Ringtone setting once, when the channel is created, not
                // on every call.
                ringtone = Uri.parse(mSettings.getStr(ESetting.Ringtone));
            }
            channel.setSound(ringtone, audioAttributes);
            channel.setGroup("INCOMING_CALLS_GROUP_ID");
            notificationManager.createNotificationChannel(channel);

            //silent incoming call
            String silent_channelName = mAppContext.getString(R.string.tNotificationChannelSilentIncomingCallsTitle);
            NotificationChannel silent_channel = new NotificationChannel("incoming_calls_silent_channel_id", silent_channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            silent_channel.enableVibration(false);
            silent_channel.enableLights(false);
            // A null sound turns the channel's sound off, while keeping its high importance.
            silent_channel.setSound(null, silent_channel.getAudioAttributes());
            silent_channel.setGroup("INCOMING_CALLS_GROUP_ID");
            notificationManager.createNotificationChannel(silent_channel);

            //Make sure to not have this channel anymore as we have rebuilt it
            notificationManager.deleteNotificationChannel("incoming_calls_without_headsup_channel_id");
            //IncomingCallWithoutHeadsUp
            channelName = mAppContext.getString(R.string.tNotificationChannelIncomingCallsWithoutHeadsUpTitle);
            // Same sound and vibration as the ringing channel, but at default importance and
            // without a badge.
            channel = new NotificationChannel("incoming_calls_without_headsup_channel_id_updated", channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setShowBadge(false);
            channel.setVibrationPattern(patternNew);
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            channel.setSound(ringtone, audioAttributes);
            channel.setGroup("INCOMING_CALLS_GROUP_ID");
            notificationManager.createNotificationChannel(channel);

            //Silent IncomingCallWithoutHeadsUp
            channelName = mAppContext.getString(R.string.tNotificationChannelSilenceIncomingCallsWithoutHeadsUpTitle);
            // Silent counterpart of the channel above: default importance, with no sound,
            // vibration, lights or badge.
            channel = new NotificationChannel("incoming_calls_silent_without_headsup_channel_id", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setSound(null, audioAttributes);
            channel.setGroup("INCOMING_CALLS_GROUP_ID");
            notificationManager.createNotificationChannel(channel);
        }
    }


    @Override
    void setupNotification() {
        //no setup needed
    }
}
