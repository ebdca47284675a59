package com.lanvino.common.sdkwrapper;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipCall;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The calls of the app's SIP accounts: places them, keeps a CallData for each until it ends,
 * carries out what is asked of a call by its id, and tells its listener, on the stack's thread,
 * of every change.
 */
public class CallManager implements SipAccountHandler {

    public interface Listener {
        void onCallChanged(CallData call);
    }

    private final RegistrationManager mRegistration;
    /**
     * Keyed by call handle; LinkedHashMap keeps the calls in the order first seen, which getCalls
     * returns.
     */
    private final Map<Integer, CallData> mCalls = new LinkedHashMap<>();
    /**
     * Volatile so a listener set on one thread is seen on the stack's thread.
     */
    private volatile Listener mListener;

    CallManager(RegistrationManager registration) {
        mRegistration = registration;
        // This must come before any register call, because registerSip adds mCallHandler to each
        // new SIP account.
        registration.setCallHandler(this);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * @return the new call, or null when the account has no SIP registration
     */
    public CallData call(Account account, String target, String remoteDisplayName, CallData.ECallType type) {
        SipAccount sipAccount = mRegistration.getSipAccount(account);
        if (sipAccount == null) {
            return null;
        }
        CallData data;
        // Placing and filing the call under one lock makes a change from the stack for this handle
        // wait, and then find this entry instead of adding a Generic one.
        synchronized (this) {
            data = new CallData(sipAccount.call(target), account.getStr(EAccountSetting.Nickname), remoteDisplayName, type);
            mCalls.put(data.getCallId(), data);
        }
        // The listener runs outside the lock, so it can call getCalls or getCall without holding
        // this.
        notifyListener(data);
        return data;
    }

    public synchronized List<CallData> getCalls() {
        // A copy, so callers can iterate while calls come and go.
        return new ArrayList<>(mCalls.values());
    }

    public synchronized CallData getCall(int callId) {
        return mCalls.get(callId);
    }

    /**
     * A call this side did not place (an incoming one, or one a transfer made) is taken in on
     * its first change.
     */
    @Override
    public void onCallChanged(SipAccount account, SipCall call) {
        CallData data;
        synchronized (this) {
            data = mCalls.get(call.handle());
            if (data == null) {
                Account owner = mRegistration.getAccount(account);
                // A call taken in here has no display name, so CallData takes the line's; an
                // unknown account gives an empty nickname.
                data = new CallData(call, owner == null ? "" : owner.getStr(EAccountSetting.Nickname), "", CallData.ECallType.Generic);
                mCalls.put(data.getCallId(), data);
            }
            data.onStateChanged();
            // An ended call is dropped at once, so later requests on its id do nothing.
            if (call.getState() == SipCall.State.Ended) {
                mCalls.remove(data.getCallId());
            }
        }
        // The ended call is still reported, with its end time set.
        notifyListener(data);
    }

    public void answer(int callId) {
        // An unknown or ended id is ignored.
        SipCall call = sipCall(callId);
        if (call != null) {
            call.answer();
        }
    }

    /**
     * Hangs up, or declines a ringing incoming call.
     */
    public void end(int callId) {
        SipCall call = sipCall(callId);
        if (call != null) {
            call.end();
        }
    }

    public void hold(int callId, boolean hold) {
        SipCall call = sipCall(callId);
        if (call != null) {
            call.hold(hold);
        }
    }

    public void mute(int callId, boolean mute) {
        SipCall call = sipCall(callId);
        if (call != null) {
            call.mute(mute);
        }
    }

    public void sendDtmf(int callId, String digits) {
        SipCall call = sipCall(callId);
        if (call != null) {
            call.sendDtmf(digits);
        }
    }

    public void transfer(int callId, String target) {
        SipCall call = sipCall(callId);
        if (call != null) {
            call.transfer(target);
        }
    }

    /**
     * Attended transfer: the far sides of the two calls are joined.
     */
    public void transfer(int callId, int consultationCallId) {
        SipCall call = sipCall(callId);
        SipCall consultation = sipCall(consultationCallId);
        // Both calls must still be known; otherwise nothing happens.
        if (call != null && consultation != null) {
            call.transfer(consultation);
        }
    }

    /**
     * Nothing in this build starts a call recording, so no call is part of one.
     */
    public boolean isPartOfActiveCallRecording(int callId) {
        return false;
    }

    /**
     * @return whether a recording of the call was stopped; with none started, never
     */
    public boolean stopCallRecording(int callId) {
        return false;
    }

    private synchronized SipCall sipCall(int callId) {
        CallData data = mCalls.get(callId);
        return data == null ? null : data.getSipCall();
    }

    private void notifyListener(CallData data) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onCallChanged(data);
        }
    }
}
