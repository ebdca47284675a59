package com.lanvino.common.controller.phone.callsapi;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.counterpath.sdk.SipCall;
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's calls for screens and notifications, kept on the main thread from the call manager's
 * changes and told to the listeners there. The active call is the one in focus: the last call
 * placed or answered that has not ended.
 */
public class CallsApi {

    /**
     * mCalls and mActiveCall change only on the main thread, where onCallChanged runs; read them
     * there.
     */
    private final CallManager mCallManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback.
     */
    private final List<ICallsApiListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Kept in the order calls were first heard of.
     */
    private final List<CallInfo> mCalls = new ArrayList<>();
    private CallInfo mActiveCall;

    public CallsApi(CallManager callManager) {
        mCallManager = callManager;
        // each change is handled with the state it brought: the call may have moved on by then
        callManager.setListener(data -> {
            SipCall.State state = data.getState();
            mMainHandler.post(() -> onCallChanged(data, state));
        });
    }

    public void addListener(ICallsApiListener listener) {
        // A listener is held at most once, so it never hears an event twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ICallsApiListener listener) {
        mListeners.remove(listener);
    }

    public List<CallInfo> getCalls() {
        return new ArrayList<>(mCalls);
    }

    /**
     * @return the first call ringing here, if any
     */
    @Nullable
    public CallInfo getIncomingCall() {
        for (CallInfo call : mCalls) {
            if (call.getState() == ECallState.INCOMING) {
                return call;
            }
        }
        return null;
    }

    @Nullable
    public CallInfo getActiveCall() {
        return mActiveCall;
    }

    /**
     * @return the calls in a conference, by call id
     */
    public SparseArray<CallInfo> getConferenceCalls() {
        SparseArray<CallInfo> calls = new SparseArray<>();
        for (CallInfo call : mCalls) {
            if (call.isConference()) {
                calls.put(call.getCallId(), call);
            }
        }
        return calls;
    }

    /**
     * @return the call that needs the user first: a ringing one, else the active one, else any
     */
    @Nullable
    public CallInfo getMostImportantCall() {
        CallInfo incoming = getIncomingCall();
        if (incoming != null) {
            return incoming;
        }
        // With no ringing or active call, the oldest call left; null when there are none.
        return mActiveCall != null || mCalls.isEmpty() ? mActiveCall : mCalls.get(0);
    }

    /**
     * Answers the call ringing here.
     */
    public void answer() {
        CallInfo incoming = getIncomingCall();
        if (incoming != null) {
            mCallManager.answer(incoming.getCallId());
        }
    }

    private CallInfo find(int callId) {
        for (CallInfo call : mCalls) {
            if (call.getCallId() == callId) {
                return call;
            }
        }
        return null;
    }

    /**
     * Listeners always hear onNewCall, onCallEnded or onCallUpdated first, then
     * onActiveCallChanged if focus moved.
     */
    private void onCallChanged(CallData data, SipCall.State state) {
        CallInfo call = find(data.getCallId());
        if (call == null) {
            // A call first heard of as already ended is never reported.
            if (state == SipCall.State.Ended) {
                return;
            }
            call = new CallInfo(data, state);
            mCalls.add(call);
            // A call placed here takes focus at once; a ringing one takes it only when answered.
            boolean active = call.getState() != ECallState.INCOMING;
            if (active) {
                mActiveCall = call;
            }
            for (ICallsApiListener listener : mListeners) {
                listener.onNewCall(call, active);
            }
            if (active) {
                fireActiveCallChanged();
            }
            return;
        }
        ECallState before = call.getState();
        // Nothing is told unless update reports a change.
        if (!call.update(data, state)) {
            return;
        }
        if (call.getState() == ECallState.ENDED) {
            mCalls.remove(call);
            boolean wasActive = call == mActiveCall;
            if (wasActive) {
                mActiveCall = null;
                // Focus goes to the last call in arrival order that is not ringing; with none, no
                // call is active.
                for (CallInfo other : mCalls) {
                    if (other.getState() != ECallState.INCOMING) {
                        mActiveCall = other;
                    }
                }
            }
            for (ICallsApiListener listener : mListeners) {
                listener.onCallEnded(call, wasActive);
            }
            // onActiveCallChanged takes a non-null call, so losing focus with no call to take it
            // is told only by onCallEnded's isActive.
            if (mActiveCall != null && wasActive) {
                fireActiveCallChanged();
            }
            return;
        }
        // A call takes focus on reaching ACTIVE from any other state, e.g. an answered incoming
        // call takes it from the call in progress.
        boolean answered = before != ECallState.ACTIVE && call.getState() == ECallState.ACTIVE && call != mActiveCall;
        if (answered) {
            mActiveCall = call;
        }
        for (ICallsApiListener listener : mListeners) {
            listener.onCallUpdated(call);
        }
        if (answered) {
            fireActiveCallChanged();
        }
    }

    private void fireActiveCallChanged() {
        for (ICallsApiListener listener : mListeners) {
            listener.onActiveCallChanged(mActiveCall);
        }
    }
}
