/*
 * Posts, updates and cancels the missed-call notification, driven by the count of unread missed
 * calls. The count comes either from a reactive stream on the newer call log API or from observer
 * callbacks of an older comm-log controller, picked by the CallLogV2 setting in the constructor;
 * every branch method reads that setting again rather than storing it. Each update fills the
 * shared static NotificationHelper.mNotificationParams, then builds, adds action buttons and posts
 * while holding a lock on that object. A settings observer reacts to the missed-call toggle, and
 * handleAction turns call-back and dismissal intents into "mark all read" requests.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlActions;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.calllog.CallLogExtensionsKt;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.CallIntentParseResult;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.broadworks.BroadWorksException;

import io.reactivex.disposables.Disposable;

import java.util.EnumSet;
import java.util.Set;

/*
 * Manages Notification for MissedCalls
 */
public class NotificationCallLog extends AbstractNotification implements ICommLogCtrlObserver {

	private static final String TAG = "NotificationCallLog";
	/**
	 * Splits the secondary text, which is built as "<number> <account>", back into its number and
	 * account parts.
	 */
	private static final String SEPARATOR = " ";

	private final Context mAppContext;
	private final NotificationManagerCompat mNotificationManager;
	private final Controller mController;
	private final ISettingsObserver mSettingsObserver;

	private final Settings mSettings;
	private final IBroadworksCtrlActions mBroadworksC;
	private final IAccountsCtrlActions mAccountsC;
	private final IPhoneCtrlEvents mPhoneC;
	private final IProvisioningCtrlActions mProvisioningC;
	/**
	 * Cached copy of the missed-call toggle, refreshed by mSettingsObserver and checked in
	 * onMissedCallListUpdated.
	 */
	private boolean mIsNotificationsMissedCallEnabled;
	@NonNull
	private final CallLogApi mCallLogApi;
	@Nullable
	private Disposable mCountOfUnreadMissedCallsDisposable;
	@Nullable
	private Disposable mClearMissedCallsDisposable;

	/**
	 * Set only when CallLogV2 is off; on the v2 path these two stay null.
	 */
	@Deprecated
	private IObservable<ICommLogCtrlObserver> mCallLogO;
	@Deprecated
	private ICommLogCtrlEvents mCallLogC;

	NotificationCallLog(Context appContext, Controller controller, NotificationManagerCompat notificationManager) {
		mAppContext = appContext; 
		mNotificationManager = notificationManager;
		mController = controller;

		mSettings = Settings.get(mAppContext);
		mBroadworksC = mController.getBroadworksCtrl().getEvents();
		mAccountsC = mController.getAccountsCtrl().getEvents();
		mPhoneC = mController.getPhoneCtrl().getEvents();
		mProvisioningC = mController.getProvisioningCtrl().getEvents();
		mIsNotificationsMissedCallEnabled = mSettings.getBool(ESetting.NotificationsMissedCallEnabled);
		mCallLogApi = mController.getLocalCommLogCtrl().getEvents().getApi();
		// With v2 on, each emission of the count stream calls onMissedCallListUpdated.
		if (mSettings.getBool(ESetting.CallLogV2)) {
			mCountOfUnreadMissedCallsDisposable = mCallLogApi.getCountOfUnreadMissedCalls()
					.subscribe(this::onMissedCallListUpdated,
							e -> Log.d(TAG, "CallLogApi error ", e));
		} else {
			Log.d(TAG, "Call Log v2 disabled, old API is using");
			// Without v2, the BroadWorks comm log is used only when isLocalCallLog returns false;
			// this object is then attached to receive onMissedCallListUpdated callbacks.
			mCallLogC = (isLocalCallLog() ? mController.getLocalCommLogCtrl() : mController.getBroadWorksCommLogCtrl()).getEvents();
			mCallLogO = (isLocalCallLog() ? mController.getLocalCommLogCtrl() : mController.getBroadWorksCommLogCtrl()).getObservable();
			mCallLogO.attachWeakObserver(this);
		}
		mSettingsObserver  = new ISettingsObserver() {
			@Override
			public void onSettingsChanged(Set<ESetting> changedFields) {
				// NotificationsEnabled is also subscribed below, but only a change to the
				// missed-call toggle has any effect here.
				if (changedFields.contains(ESetting.NotificationsMissedCallEnabled)) {
					mIsNotificationsMissedCallEnabled = mSettings.getBool(ESetting.NotificationsMissedCallEnabled);
					if (mIsNotificationsMissedCallEnabled) {
						// Turning the toggle on posts at once if unread calls exist; turning it
						// off cancels the notification whose id is the MissedCall ordinal.
						int missedCallCount = getCountOfUnreadMissedCalls();
						if(missedCallCount > 0)
							updateMissedCallNotification(missedCallCount);
					} else {
						mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
					}
				}
			}

			@Override
			public void onOwnerChanged() {
			}
		};
		// The observer is kept in a field, so it stays reachable for as long as this object lives
		// even though it is attached weakly.
		Settings.get(mAppContext).attachWeakObserver(mSettingsObserver, EnumSet.of(
				ESetting.NotificationsEnabled, ESetting.NotificationsMissedCallEnabled));

		createNotificationChannel();
	}

	@Override
	public void destroy() {
		// Follows the same branch as the constructor, so it releases whichever of the two
		// subscriptions was created.
		if (mSettings.getBool(ESetting.CallLogV2)) {
			dispose(mClearMissedCallsDisposable);
			dispose(mCountOfUnreadMissedCallsDisposable);
		} else {
			Log.d(TAG, "Call Log v2 disabled, old API is using");
			mCallLogO.detachObserver(this);
		}
		Settings.get(mAppContext).detachObserver(mSettingsObserver);
	}

	@Override
	void handleAction(Intent intent) {
		// Intents with no action are ignored.
		if (intent == null || intent.getAction() == null) return;

		switch (intent.getAction()) {
			// Sent by the call-back button: calls are marked read first if the extra asks for it,
			// then the call is placed, and ACTION_CLOSE_SYSTEM_DIALOGS is broadcast to close open
			// system dialogs.
			case "NOTIFICATION_KEY_CALL_BACK":
				if (intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false)) {
					markAllRead();
				}

				call(intent);
				Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				mAppContext.sendBroadcast(closeIntent);
				break;
			case "NOTIFICATION_DISMISSED":
				// The delete intent set in createNotificationBuilder carries the notification
				// type; only a dismissed MissedCall notification marks calls read.
				if (null == intent.getExtras()) return;
				ENotificationType type =  intent.getExtras().getParcelable("notification_dismissed_type");
				if ( ENotificationType.MissedCall == type )
					markAllRead();
				break;
		}
	}

	@Override
	public void setupNotification() {
		// A count of zero leaves any existing notification in place; only the update paths cancel
		// it.
		int missedCallCount = getCountOfUnreadMissedCalls();

		if(missedCallCount > 0) {
			updateMissedCallNotification(missedCallCount);
		}
	}

	@Override
	public void createNotification(NotificationCompat.Builder notificationBuilder) {
		Notification notification = notificationBuilder.build();
		// Flags from the shared params are added to the ones the builder set, and the notification
		// is recorded as active only if posting succeeded.
		notification.flags |= NotificationHelper.mNotificationParams.flags;
		if (NotificationHelper.postNotification(NotificationHelper.mNotificationParams.notificationID, notification, mNotificationManager)) {
			NotificationHelper.addToActiveMap();
		}
	}

	@Override
	public void createNotificationChannel() {
		NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (null == notificationManager) {
			Log.e(TAG, "Notification manager is not created");
			return;
		}

		// create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The earlier channel id is deleted on each call, and the settings below are
			// registered under a separate id.
			notificationManager.deleteNotificationChannel("call_history_channel_id");
			CharSequence name = mAppContext.getString(R.string.tNotificationChannelCallHistoryTitle);
			String channelId = "call_history_channel_id_updated";
			NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
			mChannel.enableVibration(false);
			mChannel.enableLights(true);
			// sound is set to null, so notification sound will not be played
			mChannel.setSound(null, mChannel.getAudioAttributes());
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	@Override
	public NotificationCompat.Builder createNotificationBuilder() {
		NotificationCompat.Builder notificationBuilder = NotificationHelper.createNotificationBuilder(mAppContext, mController);
		//Multiple notifications missed calls will have no subTitle from account
		String subText = NotificationHelper.mNotificationParams.secondaryText;
		// For example, "1234 acc7" splits into "1234" and "acc7". If account acc7 is found, its
		// AccountName becomes the subtext; otherwise the whole string "1234 acc7" is shown.
		if (!TextUtils.isEmpty(subText)) {
			// secondary text is "<number> <account>"; the account part may be missing
			String[] parts = NotificationHelper.mNotificationParams.secondaryText.split(SEPARATOR);
			Account account = parts.length > 1 ? mAccountsC.getAccount(parts[1]) : null;
			notificationBuilder.setSubText(account != null ? account.getStr(EAccountSetting.AccountName) : subText );
		}
		// The delete intent carries the id and type so that dismissing the notification reaches
		// the NOTIFICATION_DISMISSED branch of handleAction.
		notificationBuilder.setDeleteIntent(NotificationHelper.createOnDismissedIntent(mAppContext, NotificationHelper.mNotificationParams.notificationID, NotificationHelper.mNotificationParams.type));
		return notificationBuilder;
	}

	@Override
	public void addActionButtons(NotificationCompat.Builder builder) {
		if(builder == null || NotificationHelper.mNotificationParams == null || NotificationHelper.mNotificationParams.secondaryText == null) return;
		String[] strings = NotificationHelper.mNotificationParams.secondaryText.split(SEPARATOR);
		// The first token is the caller's number, and the second, if present, is the account id.
		String number = strings[0];
		String accountId = strings.length > 1 ? strings[1] : null;
		Log.d(TAG, "number: " + number);
		// Anonymous callers get no buttons, because there is no number to call or text back.
		if(Validator.isAnonymousAddress(number) || "anonymous".equalsIgnoreCase(number)) return;
		
		if(number == null) return;

		// Buttons are added only when the notification stands for exactly one missed call; on the
		// multi-call path the subtext is null anyway.
		if(NotificationHelper.mNotificationParams.count == 1) {
			Intent notificationIntent = new Intent(mAppContext,
				ModuleClassFinder.instance.getServiceClass());
			notificationIntent.setAction("NOTIFICATION_KEY_CALL_BACK");
			// For number 1234 this gives the URI "cpctel:1234?dial", which call() later parses.
			notificationIntent.setData(Uri.parse("cpctel:" + number + "?dial"));
			notificationIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
			// The notification id is used as the request code, and FLAG_ONE_SHOT lets the pending
			// intent fire only once.
			PendingIntent callPendingIntent = PendingIntent.getService(mAppContext, NotificationHelper.mNotificationParams.notificationID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
			builder.addAction(new NotificationCompat.Action(
				R.drawable.btn_call__comm_log_details, mAppContext.getString(R.string.callLog), 
				callPendingIntent));

			// Add a send SMS button only if the account the missed call
			// came over supports SMS.
			Account account = accountId != null ? mAccountsC.getAccount(accountId) : null;
			// The SMS button needs all three: a known account, SMS enabled on that account, and
			// the global Sms setting on.
			if (account != null && account.getBool(EAccountSetting.IsSMS) && mSettings.getBool(ESetting.Sms)) {
				Intent smsNotification = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
				smsNotification.setAction("ACTION_SEND_SMS");
				smsNotification.putExtra("SEND_SMS_TO", number);
				smsNotification.putExtra("SEND_SMS_FROM", accountId);
				smsNotification.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
				PendingIntent smsPendingIntent = PendingIntent.getActivity(mAppContext, NotificationHelper.mNotificationParams.notificationID, smsNotification, PendingIntent.FLAG_ONE_SHOT);
				builder.addAction(new NotificationCompat.Action(
					R.drawable.btn_sms_comm_log_details, mAppContext.getString(R.string.tSendSms),
					smsPendingIntent));
			}
		}
	}

	private void updateMissedCallNotification(int missedCallCount) {
		// Sends the count to whichever call log path is active.
		if (mSettings.getBool(ESetting.CallLogV2)) {
			updateMissedCallNotificationNew(missedCallCount);
		} else {
			Log.d(TAG, "Call Log v2 disabled, old API is using");
			updateMissedCallNotificationOld(missedCallCount);
		}
	}

	private void updateMissedCallNotificationOld(int missedCallCount) {
		// When provisioning is on but the user is not logged in, the count is forced to zero, so
		// the notification is cancelled.
		if (mSettings.getBool(ESetting.FeatureProvisioning) && mProvisioningC.getLoginState() != EProvisioningState.LoggedIn) {
			missedCallCount = 0;
		}

		CallLogDataObject lastMissedCall = mCallLogC.getLastMissedCall();
		long currentTimeMillis = System.currentTimeMillis();
		// With no last missed call, the current time is used as the notification time.
		long missedCallTime = lastMissedCall != null ? lastMissedCall.getTime() : currentTimeMillis;

		if (missedCallCount > 0) {
			String title;
			String text;
			String subText = null;
			// Several missed calls show only the formatted count and leave the subtext null, which
			// also means addActionButtons adds no buttons.
			if (missedCallCount > 1) {
				title = String.format(mAppContext.getString(R.string.tMultipleMissedCalls), missedCallCount);
				text = "";
			} else {
				title = mAppContext.getString(R.string.tSingleMissedCall);
				if (lastMissedCall != null) {
					// The caller's label is the stored name if present, then the remote name, then
					// the bare number.
					if (!TextUtils.isEmpty(lastMissedCall.getName())) {
						text = lastMissedCall.getName();
					} else if (!TextUtils.isEmpty(lastMissedCall.getRemoteName())) {
						text = lastMissedCall.getRemoteName();
					} else {
						text = lastMissedCall.getNumber();
					}
					// The subtext is "<number> <nickname>" with BroadWorks, or "<number>
					// <account>" otherwise. If the BroadWorks account lookup fails, the subtext
					// falls back to the number alone.
					if (mBroadworksC.isBroadworksEnabled()) {
						try {
							subText = lastMissedCall.getNumber() + " " + mBroadworksC.getBroadWorksAccount().getStr(EAccountSetting.Nickname);
						} catch (BroadWorksException e) {
							Log.w(TAG, "No BroadWorks account for the missed call", e);
							subText = lastMissedCall.getNumber();
						}
					} else {
						subText = lastMissedCall.getNumber() + " " + lastMissedCall.getAccount();
					}
				} else {
					text = null;
				}
			}
			// The builder, action buttons and posting all read the static params set just before,
			// so all four steps run under one lock on that shared object.
			synchronized (NotificationHelper.mNotificationParams) {
				NotificationHelper.updateNotificationParams(ENotificationType.MissedCall.ordinal(),
						R.drawable.ic_stat_notify_call_missed, null, title, text, subText, missedCallCount, "NOTIFICATION_VOIP_MISSED_CALL",
						ENotificationType.MissedCall, null, false, 0, missedCallTime);

				NotificationCompat.Builder notificationBuilder = createNotificationBuilder();
				notificationBuilder.setNumber(missedCallCount);
				addActionButtons(notificationBuilder);
				createNotification(notificationBuilder);
			}
		} else if (missedCallCount == 0) {
			mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
		}
	}

	private void updateMissedCallNotificationNew(int missedCallCount) {
		if (mSettings.getBool(ESetting.FeatureProvisioning) && mProvisioningC.getLoginState() != EProvisioningState.LoggedIn) {
			missedCallCount = 0;
		}

		// blockingGet holds the calling thread until the last missed entry has been read from the
		// call log.
		CallLogEntity lastMissedCall = mCallLogApi.getLast(CallType.MISSED).blockingGet();
		long currentTimeMillis = System.currentTimeMillis();
		long missedCallTime = lastMissedCall != null ? lastMissedCall.getDate() : currentTimeMillis;

		if (missedCallCount > 0) {
			String title;
			String text;
			String subText = null;
			if (missedCallCount > 1) {
				title = String.format(mAppContext.getString(R.string.tMultipleMissedCalls), missedCallCount);
				text = "";
			} else {
				title = mAppContext.getString(R.string.tSingleMissedCall);
				if (lastMissedCall != null) {
					text = CallLogExtensionsKt.getContactDisplayName(lastMissedCall);
					if (mBroadworksC.isBroadworksEnabled()) {
						try {
							subText = lastMissedCall.getNumber() + " " + mBroadworksC.getBroadWorksAccount().getStr(EAccountSetting.Nickname);
						} catch (BroadWorksException e) {
							Log.w(TAG, "No BroadWorks account for the missed call", e);
							subText = lastMissedCall.getNumber();
						}
					} else {
						// The account nickname is appended only when the account is found, giving
						// for example "1234 Work", or just "1234" if it is not.
						IAccountsCtrlActions api = mController.getAccountsCtrl().getEvents();
						Account account = api.getAccount(lastMissedCall.getAccountId());
						subText = lastMissedCall.getNumber() + (account != null ? " " + account.getStr(EAccountSetting.Nickname) : "");
					}
				} else {
					text = null;
				}
			}
			synchronized (NotificationHelper.mNotificationParams) {
				NotificationHelper.updateNotificationParams(ENotificationType.MissedCall.ordinal(),
						R.drawable.ic_stat_notify_call_missed, null, title, text, subText, missedCallCount, "NOTIFICATION_VOIP_MISSED_CALL",
						ENotificationType.MissedCall, null, false, 0, missedCallTime);

				NotificationCompat.Builder notificationBuilder = createNotificationBuilder();
				notificationBuilder.setNumber(missedCallCount);
				addActionButtons(notificationBuilder);
				createNotification(notificationBuilder);
			}
		} else if (missedCallCount == 0) {
			mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
		}
	}

	@Deprecated
	private boolean isLocalCallLog(){
		// Returns false only when BroadWorks is enabled and the enterprise call log setting is on;
		// in every other case the local log is used.
		return mBroadworksC.isBroadworksEnabled() && mSettings.getBool(ESetting.BroadWorksEnterpriseCallLog) ? false : true;
	}
	
	@Override
	public void onMissedCallListUpdated(int count) {
		// Both count sources end here, so the cached toggle controls both paths.
		if (mIsNotificationsMissedCallEnabled) {
			updateMissedCallNotification(count);
		} else {
			Log.d(TAG, "Missed call notification suppressed due to disabled setting");
		}
	}

	private void call(Intent intent){
		CallIntentParseResult intentParams = null;
		// If parsing fails, the number and display name stay null and the call is still attempted
		// with them.
		try{
			intentParams = new CallIntentParseResult(intent);
		}catch(Exception e){
			Log.w(TAG, "Error parsing call Intent " + intent, e);
		}
		
		String peerNumber = null;
		String peerDisplayName = null;
		
		if(intentParams != null){
			peerNumber = intentParams.getCleanNumber();
			peerDisplayName = intentParams.getDisplayName();
		}
		
		// A missing or unregistered primary account passes an empty account name to the call.
		Account account =  mAccountsC.getPrimaryAccount();
		String accountName = "";
		if(account == null || !account.isRegistered())
			accountName = "";
		else
			accountName = account.getStr(EAccountSetting.Nickname);

		// If the call cannot be placed, the description of the last phone error is shown as a
		// toast.
		if(!mPhoneC.call(peerNumber, accountName, peerDisplayName, CallData.ECallType.Generic))
			Toast.makeText(mAppContext, mPhoneC.getLastError().getDescription(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * These observer callbacks are not used by this notification.
	 */
	public void onCallLogCursorRefreshed() {}
	
	public void onCallReminder(String arg0, String arg1, String arg2) {}

	public void onLogListUpdated() {}

	private int getCountOfUnreadMissedCalls() {
		if (mSettings.getBool(ESetting.CallLogV2)) {
			// blockingFirst waits for the first count emitted and returns 0 if the stream
			// completes without emitting.
			return mCallLogApi.getCountOfUnreadMissedCalls().blockingFirst(0);
		} else {
			Log.d(TAG, "Call Log v2 disabled, old API is using");
			return mCallLogC.getMissedCallCount();
		}

	}

	private void markAllRead() {
		if (mSettings.getBool(ESetting.CallLogV2)) {
			dispose(mClearMissedCallsDisposable);
			// The result of the request is ignored; only errors are logged.
			mClearMissedCallsDisposable = mCallLogApi.markAllRead()
					.subscribe((n) -> {/* no-op */}, e -> Log.d(TAG, "CallLogApi error ", e));
		} else {
			Log.d(TAG, "Call Log v2 disabled, old API is using");
			mCallLogC.markAllRead();
		}
	}

	/**
	 * Accepts null, because either subscription may never have been created.
	 */
	private void dispose(@Nullable Disposable disposable) {
		if (disposable != null) {
			disposable.dispose();
		}
	}
}
