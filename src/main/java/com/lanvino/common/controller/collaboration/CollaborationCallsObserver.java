package com.lanvino.common.controller.collaboration;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;

/**
 * Observer on calls coming and going to detect VCCS calls and switch collaboration on/off appropriately
 */
class CollaborationCallsObserver extends CallsApiAdapter {

	private static final String TAG = "CollaborationController";

	private final CollaborationController controller;

	/**
	 * The controller's fields are read and written directly, so all access assumes the
	 * controller's threading.
	 */
	CollaborationCallsObserver(CollaborationController controller) {
		this.controller = controller;
	}

	@SuppressLint("RxSubscribeOnError")
	public void onNewCall(@NonNull CallInfo callInfo, boolean isActive) {
		// If not VCCS-capable, ignore calls
		if(!controller.isCollabAvailable()) {
			Log.d(TAG, "Not VCCS-capable, ignoring..");
			return;
		}

		// A call that arrives while no monitored conference with details exists cannot be matched,
		// so it is dropped.
		if (controller.mVccsAccount == null || controller.mMonitoredConference == null || controller.mMonitoredConference.getDetails() == null) {
			Log.w(TAG, "No conference active, cannot end subscription");
			return;
		}

		//the conference call has arrived: stop connecting and refresh the XMPP account info
		if(controller.isConferenceCall(callInfo.getCallId())) {
			controller.mCollabConnecting = false;
			controller.dispose(controller.mXmppAccountInfoDisposable);
			// The earlier XMPP info request is disposed first so that only one is outstanding. The
			// null check repeats the guard above and cannot yield -1 here.
			controller.mXmppAccountInfoDisposable = controller.mVccsConferenceApi_rx.getXmppAccountInfo(
					controller.mVccsAccount == null ? -1 : controller.mVccsAccount.getId(), controller.mMonitoredConference.getHandle(), false)
					.subscribe();

		}
	}

	@Override
	public void onCallEnded(@NonNull CallInfo endedCall, boolean wasActive) {
		// If not VCCS-capable, ignore calls
		if(!controller.isCollabAvailable()) {
			Log.d(TAG, "Not VCCS-capable, ignoring..");
			return;
		}

		if (!endedCall.isVccsCall()) {
			return;
		}

		if (controller.mVccsAccount == null || controller.mMonitoredConference == null || controller.mMonitoredConference.getDetails() == null) {
			Log.w(TAG, "No conference active, cannot end subscription");
			return;
		}

		// Check if the ended call is the conference call
		CallData conferenceCall = controller.getConferenceCall();
		Log.d(TAG, "onCallEnded: Conference call = " + conferenceCall + ", endedCall = " + endedCall);

		Log.d(TAG, "onCallEnded: VccsAccount State = " + controller.mVccsAccount.getState());

		// Call ids are compared by value; a null conference call means no match.
		if (conferenceCall != null && endedCall.getCallId() == conferenceCall.getCallId()) {
			// VCCS account no longer registered and we are not the host: we were removed from the conference
			if (controller.mVccsAccount.getState() != EAccountState.REGISTERED && !controller.mMonitoredConference.isHost()) {
				Log.d(TAG, "onCallEnded: host removed you from the conference");
				controller.fireOnSelfKicked();
				controller.mPendingAccState = () -> {
					controller.setRecordingCall(false);
					controller.leaveConference(true);
				};
			} else {
				controller.setRecordingCall(false);
				controller.leaveConference(true);
			}
		}
	}

}
