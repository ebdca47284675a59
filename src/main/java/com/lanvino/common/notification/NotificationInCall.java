/*
 * Keeps one call notification in step with the calls API and the NotificationsActiveCallEnabled
 * setting. The constructor registers this object as a calls listener and attaches a settings
 * observer; destroy detaches both. Call events lead to updatePhoneNotification, which chooses
 * title and text from the call state, then fills NotificationHelper's shared block, builds and
 * posts under its lock. On Android O and later the notification goes through the manager; below O
 * it becomes the foreground notification of the service given to setService. A conference uses one
 * id, taken from the identity hash of mConferenceSet.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.SparseArray;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to persist a notification throughout a phone call and update it upon call state changes
 */
public class NotificationInCall extends AbstractNotification implements ICallsApiListener {
	private static final String TAG = "NotificationInCall";

	private final Context mAppContext;
	private final Controller mController;
	private final NotificationManagerCompat mNotificationManager;
	private final ISettingsObserver mSettingsObserver;
	private final IPhoneCtrlEvents mPhoneC;
	private boolean mNotificationsActiveCallEnabled; // do not show call
														// notification if false
	private final Settings mSettings;

	/**
	 * Set by setService and used only below Android O, for startForeground and stopForeground;
	 * while unset or cleared, those calls are skipped.
	 */
	private WeakReference<Service> mServiceInstance;
	/**
	 * Call ids of conference members, filled in updatePhoneNotification. The field is only
	 * cleared, never reassigned, so its identity hash, and with it the conference notification id,
	 * stays the same for this object's lifetime.
	 */
	private Set<Integer> mConferenceSet = new HashSet<Integer>();

	/**
	 * Reads the setting's current value before registering the observer. The observer is kept in a
	 * field, so it stays reachable while this object lives. The calls listener is added last.
	 */
	NotificationInCall(Context context, Controller controller, NotificationManagerCompat mNm) {
		mAppContext = context;
		mController = controller;
		mNotificationManager = mNm;
		mPhoneC = mController.getPhoneCtrl().getEvents();
		mSettings = Settings.get(mAppContext);
		mNotificationsActiveCallEnabled = mController.getSettingsCtrl().getEvents().getBool(ESetting.NotificationsActiveCallEnabled);
		mSettingsObserver = new ISettingsObserver() {

			@Override
			public void onSettingsChanged(Set<ESetting> changed) {
				// The observer is attached for NotificationsEnabled as well, but it reacts only to
				// the active call switch.
				if (changed.contains(ESetting.NotificationsActiveCallEnabled)) {
					mNotificationsActiveCallEnabled = mController.getSettingsCtrl().getEvents()
							.getBool(ESetting.NotificationsActiveCallEnabled);

					// Turning the switch on reposts for the active call; updatePhoneNotification
					// does nothing if there is none. Turning it off cancels every recorded Call
					// notification.
					if (mNotificationsActiveCallEnabled) {
						updatePhoneNotification(mPhoneC.getCallsApi().getActiveCall());
					} else {
						// Cancel ongoing call if present
						NotificationHelper.cancelNotifications(ENotificationType.Call, mNotificationManager);
					}
				}

			};

			// Owner changes do not affect this notification.
			public void onOwnerChanged() {
			}
		};
		Settings.get(mAppContext).attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled, ESetting.NotificationsActiveCallEnabled));
		mPhoneC.getCallsApi().addListener(this);
	}

	/**
	 * Starts from the shared builder, then adds the brand tint colour and replaces its content
	 * intent with one for the call activity. That intent uses the same request code and action but
	 * a different component, so it is a separate PendingIntent.
	 */
	@Override
	NotificationCompat.Builder createNotificationBuilder() {
		NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(mAppContext, mController);

		/**
		 * Build the intent that will get called upon notification selected
		 */
		Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
		builder.setColor(Coloring.get().decodeColor(mSettings.getStr(ESetting.ColorBrandTint)));
		builder.setColorized(true);
		intent.setAction(NotificationHelper.mNotificationParams.intentAction);
		PendingIntent pending = PendingIntent.getActivity(mAppContext, NotificationHelper.mNotificationParams.notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		builder.setContentIntent(pending);
		return builder;
	}

	/**
	 * Adds the type's flags onto the built notification (Call has none). On O and later a failed
	 * post returns before the id is recorded. Below O startForeground is used, which stores no
	 * post time, so later cancels of this id run without delay. With no service attached the id is
	 * still recorded but nothing is shown.
	 */
	@Override
	void createNotification(NotificationCompat.Builder builder) {
		Notification notification = builder.build();
		notification.flags |= NotificationHelper.mNotificationParams.flags;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!NotificationHelper.postNotification(NotificationHelper.mNotificationParams.notificationID, notification, mNotificationManager)) {
				return;
			}
		} else {
			Service service = getService();
			if (service != null) {
				service.startForeground(NotificationHelper.mNotificationParams.notificationID, notification);
			}
		}
		NotificationHelper.addToActiveMap();
	}

	/**
	 * Creates the channel used by Call notifications on Android O and later; it must exist before
	 * posting there. It has default importance and no vibration, lights, badge or sound.
	 */
	@Override
	void createNotificationChannel() {
		NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				String channelName = mAppContext.getString(R.string.tNotificationChannelCallsTitle);
				NotificationChannel channel = new NotificationChannel(NotificationHelper.CALL_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableVibration(false);
				channel.enableLights(false);
				channel.setShowBadge(false);
				channel.setSound(null, channel.getAudioAttributes());
				notificationManager.createNotificationChannel(channel);

			}
		} else {
			Log.e(TAG, "Notification manager is not created");
		}
	}

	@Override
	void setupNotification() {
	}

	/**
	 * Clearing the WeakReference clears the object passed to setService, so any other holder of
	 * that reference also gets null from it.
	 */
	@Override
	void destroy() {
		Settings.get(mAppContext).detachObserver(mSettingsObserver);
		mPhoneC.getCallsApi().removeListener(this);
		if (mServiceInstance != null) {
			mServiceInstance.clear();
		}
	}

	/**
	 * Posts for the given call only in the OUTGOING, INCOMING or ACTIVE state; any other state
	 * returns before the shared block is touched.
	 */
	private void updatePhoneNotification(CallInfo call) {

		// Nothing is shown while active call notifications are turned off, or once no call is left.
		if (!mNotificationsActiveCallEnabled || call == null) {
			return;
		}
		Log.d(TAG, "Phone status changed");
		int notificationID = 0;
		boolean hasSound = false;
		ENotificationType type = null;
		String contentText;
		String secondaryText = null;
		String contentTitle;
		int count = -1;
		String intentAction;
		Bitmap avatar = null;

		// A single call gets its own id in the active range; call 5 gives 8005.
		int callId = NotificationHelper.generateActiveCallNotificationId(call.getCallId());
		// The set gains every current conference member and keeps earlier ones until onCallEnded
		// clears it.
		if (call.isConference()) {
			SparseArray<CallInfo> calls = mPhoneC.getCallsApi().getConferenceCalls();
			for (int i = 0; i < calls.size(); i++) {
				int key = calls.keyAt(i);
				CallInfo callInfo = calls.get(key);
				mConferenceSet.add(callInfo.getCallId());
			}
			// a conference uses one notification id shared by all its calls
			callId = System.identityHashCode(mConferenceSet);
		}
		List<CallInfo> callList;

		type = ENotificationType.Call;
		notificationID = callId;
		// The remote name is the text unless an active conference replaces it below.
		contentText = call.getRemoteDisplayName();
		// The call's start time, passed as startedTime to updateNotificationParams; the builder
		// here does not read it.
		long time = System.currentTimeMillis() - call.getCallTimeMs();
		// Only INCOMING marks the notification as having sound.
		if (call.getState() == ECallState.OUTGOING) {
			contentTitle = mAppContext.getString(R.string.tOutgoingCall);
		} else if (call.getState() == ECallState.INCOMING) {
			contentTitle = mAppContext.getString(R.string.tIncomingCall);
			hasSound = true;
		} else if (call.getState() == ECallState.ACTIVE) {
			callList = mPhoneC.getCallsApi().getCalls();
			// The text names the first two entries of getCalls, not of the conference list, and
			// needs at least two of them.
			if (call.isConference() && callList.size() > 1) {
				contentTitle = mAppContext.getString(R.string.tConferenceCallInProgress);
				String remoteDisplayName1 = callList.get(0).getRemoteDisplayName();
				String remoteDisplayName2 = callList.get(1).getRemoteDisplayName();
				contentText = mAppContext.getString(R.string.tOneAndTwo, remoteDisplayName1, remoteDisplayName2);
			} else {
				contentTitle = mAppContext.getString(R.string.tCallInProgress);
			}
		} else {
			return;
		}
		intentAction = "com.lanvino.voip.action.ACTIVE_CALL";

		// The lock is held from filling the shared block until the id is recorded, so another
		// caller cannot overwrite the block in between.
		synchronized (NotificationHelper.mNotificationParams) {
			NotificationHelper.updateNotificationParams(notificationID, R.drawable.ic_stat_notify_incall, null, contentTitle, contentText, secondaryText, count, intentAction, type,
					avatar, hasSound, NotificationCompat.PRIORITY_HIGH, time);

			NotificationCompat.Builder builder = createNotificationBuilder();
			// Only an active call gets a running chronometer on the notification.
			if (call.getState() == ECallState.ACTIVE) {
				builder.setUsesChronometer(true);
			}
			createNotification(builder);
		}
	}

	@Override
	void handleAction(Intent intent) {
	}

	@Override
	void addActionButtons(NotificationCompat.Builder builder) {
	}

	@Nullable
	private Service getService() {
		return mServiceInstance == null ? null : mServiceInstance.get();
	}

	/**
	 * Must be called before a call is posted for the notification to appear below Android O.
	 */
	public void setService(WeakReference<Service> service) {
		mServiceInstance = service;
	}

	/**
	 * A new call posts nothing by itself; the notification follows onActiveCallChanged and
	 * onCallUpdated.
	 */
	@Override
	public void onNewCall(@NonNull CallInfo call, boolean isActive) {

	}

	@Override
	public void onActiveCallChanged(@NonNull CallInfo call) {
		updatePhoneNotification(call);
	}

	/**
	 * A conference member not yet in the set has just joined, so its single-call notification is
	 * cancelled. The conference is reposted only when the updated call is active and is the most
	 * important call.
	 */
	@Override
	public void onCallUpdated(@NonNull CallInfo call) {
		if (call.isConference() && !mConferenceSet.contains(call.getCallId())) {
			int notificationId = NotificationHelper.generateActiveCallNotificationId(call.getCallId());
			NotificationHelper.cancelNotifications(notificationId, ENotificationType.Call, mNotificationManager);
		}
		if (call.getState() == ECallState.ACTIVE && call.equals(mPhoneC.getCallsApi().getMostImportantCall())) {
			updatePhoneNotification(call);
		}
	}

	@Override
	public void onCallEnded(@NonNull CallInfo call, boolean isActive) {
		// Ending the active call cancels its own id; below O, stopForeground(true) also removes
		// the foreground notification.
		if (isActive) {
			NotificationHelper.cancelNotifications(NotificationHelper.generateActiveCallNotificationId(call.getCallId()), ENotificationType.Call, mNotificationManager);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				Service service = getService();
				if (service != null) {
					service.stopForeground(true);
				}
			}
		} else {
			// When a call that is not active ends, its id is cancelled only on O and later, and
			// the most important remaining call is reposted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationHelper.cancelNotifications(NotificationHelper.generateActiveCallNotificationId(call.getCallId()), ENotificationType.Call, mNotificationManager);
			}
			updatePhoneNotification(mPhoneC.getCallsApi().getMostImportantCall());
		}
		// The shared conference id is cancelled and the set cleared at the end of any call, so the
		// next conference builds a new set, unless the conference was just reposted above.
		CallInfo mostImportantCall = mPhoneC.getCallsApi().getMostImportantCall();
		if (isActive || mostImportantCall == null || !mostImportantCall.isConference()) {
			NotificationHelper.cancelNotifications(System.identityHashCode(mConferenceSet), ENotificationType.Call, mNotificationManager);
			mConferenceSet.clear();
		}
		// With no calls left, every Call notification still recorded is cancelled as well.
		if (mPhoneC.getCallsApi().getCalls().size() == 0) {
			NotificationHelper.cancelNotifications(ENotificationType.Call, mNotificationManager);
		}
	}

	/**
	 * Media, recording, capture device and orientation events do not change the call notification.
	 */
	@Override
	public void onMediaInfoChanged(@NonNull MediaInfoChanges mcMediaInfo) {
	}

	@Override
	public void onCallRecordingStartRequested() {
	}

	@Override
	public void onCallRecordingStatusChanged() {
	}

	@Override
	public void onCaptureDevicesListUpdated() {

	}

	@Override
	public void onDeviceOrientationChanged(EOrientation orientation) {
	}
}
