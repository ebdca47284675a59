/*
 * Runs a fingerprint authentication session and turns the platform callbacks into presenter events
 * plus an analytics outcome. startListening cancels any earlier session, then starts a new one
 * with a fresh callback that owns its CancellationSignal; stopListening cancels through that
 * callback and drops it. Success and hard errors end the session, while help messages and
 * unrecognised fingers fire RECOVERABLE_ERROR and leave it running. Below API 23 both entry points
 * return without doing anything.
 */
package com.lanvino.voip.ui.login.authentication;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;

public class FingerprintAuthenticationScreenPresenter  extends AbstractPresenter {

	private final static String TAG = FingerprintAuthenticationScreenPresenter.class.getSimpleName();

	// methods
	public void startListening() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Cancelling first keeps at most one session started from here; the previous callback
        // marks itself self-cancelled, so its resulting error is not reported.
        stopListening();

		FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);

		// A new callback is needed each time because its CancellationSignal is set to null once
		// cancelled and is never recreated.
		mFingerprintManagerAuthenticationCallback = new FingerprintManagerAuthenticationCallback();

		if (fingerprintManager != null) {
			// Authenticates without a CryptoObject, with flags 0 and no explicit handler.
			fingerprintManager.authenticate(null, mFingerprintManagerAuthenticationCallback.getCancellationSignal(), 0, mFingerprintManagerAuthenticationCallback, null);
		}
	}

	public void stopListening() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (mFingerprintManagerAuthenticationCallback != null) {
			mFingerprintManagerAuthenticationCallback.stopListening();
			mFingerprintManagerAuthenticationCallback = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public class FingerprintManagerAuthenticationCallback extends FingerprintManager.AuthenticationCallback {
		private CancellationSignal mCancellationSignal = new CancellationSignal();

		// set when we cancel ourselves, so the resulting error callback is ignored
		private boolean mSelfCancelled = false;

		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			if (!mSelfCancelled) {
				// Inside this class the call resolves to the callback's own stopListening, which
				// cancels the signal and sets the self-cancelled flag.
				stopListening();
				firePresenterEvent(Events.UNRECOVERABLE_ERROR, errString.toString());
				sendOutcomeToAnalytics("unrecoverable_error");
			}
		}

		@Override
		public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
			// Help and no-match callbacks do not stop listening, so the user can retry on the same
			// session.
			firePresenterEvent(Events.RECOVERABLE_ERROR, helpString.toString());
			sendOutcomeToAnalytics("transient_error_1");

		}

		@Override
		public void onAuthenticationFailed() {
			firePresenterEvent(Events.RECOVERABLE_ERROR, getString(R.string.tFingerprintAuthenticationFingerprintNotRecognized));
			sendOutcomeToAnalytics("transient_error_2");
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			stopListening();
			firePresenterEvent(Events.SUCCESS);
			sendOutcomeToAnalytics("success");
		}

		private void sendOutcomeToAnalytics(String outcome) {
        	// Every outcome is logged under the same category and action, and only the outcome
        	// label changes.
        	Analytics.contextSend(getContext(), "fingerprint_authentication", "action_outcome", outcome);
		}

		public void stopListening() {
			// The null check makes repeated calls harmless: only the first call cancels and sets
			// mSelfCancelled, because the signal is then cleared.
			if (getCancellationSignal() != null) {
				mSelfCancelled = true;
				getCancellationSignal().cancel();
				mCancellationSignal = null;
			}
		}

		public CancellationSignal getCancellationSignal() {
			return mCancellationSignal;
		}
	}

	// events
	public enum Events implements IPresenterEventTypeEnum {
		SUCCESS, RECOVERABLE_ERROR, UNRECOVERABLE_ERROR;

		@Override
		public IPresenterEventTypeEnum getType() {
			// Each constant serves as its own event type.
			return this;
		}
	}

	// fields
	private FingerprintManagerAuthenticationCallback mFingerprintManagerAuthenticationCallback;
}
