package com.lanvino.common.controller.phone.callsapi;

import com.counterpath.sdk.SipCall;
import com.lanvino.common.sdkwrapper.CallData;

/**
 * One call as the calls API shows it, on the main thread.
 */
public class CallInfo {

    public enum ECallState {
        /** placed, the far side not answered yet */
        OUTGOING,
        /** ringing here */
        INCOMING,
        ACTIVE,
        ENDED
    }

    private final CallData mData;
    private final int mCallId;
    private final String mAccountId;
    private final boolean mIncoming;
    private final String mRemoteUser;
    private final String mRemoteUri;
    private final boolean mVccsCall;
    private String mRemoteDisplayName;
    private ECallState mState;
    private long mAnswerTimestamp;
    private boolean mOnHold;
    private boolean mMuted;

    CallInfo(CallData data, SipCall.State state) {
        mData = data;
        mCallId = data.getCallId();
        mAccountId = data.getAccountNickname();
        mIncoming = data.getDirection() == 1;
        mRemoteUser = data.getRemoteUser();
        mRemoteUri = data.getRemoteUri();
        mRemoteDisplayName = data.getRemoteSipDisplayName().isEmpty() ? mRemoteUser : data.getRemoteSipDisplayName();
        mVccsCall = data.isHostedCollab() || data.getCollabUrl() != null;
        update(data, state);
    }

    /**
     * @return whether the state, hold or mute changed
     */
    boolean update(CallData data, SipCall.State sipState) {
        ECallState state;
        switch (sipState) {
            case Incoming:
                state = ECallState.INCOMING;
                break;
            case Connected:
                state = ECallState.ACTIVE;
                break;
            case Ended:
                state = ECallState.ENDED;
                break;
            default:
                state = ECallState.OUTGOING;
        }
        boolean changed = state != mState || mOnHold != data.isLocalHold() || mMuted != data.isMuted();
        mState = state;
        mOnHold = data.isLocalHold();
        mMuted = data.isMuted();
        mAnswerTimestamp = data.getCallAnswerTimestamp();
        return changed;
    }

    /**
     * @return what the call manager knows of the call, which it keeps up to date off the main thread
     */
    public CallData getCallData() {
        return mData;
    }

    public int getCallId() {
        return mCallId;
    }

    /**
     * @return the nickname of the account the call is on
     */
    public String getAccountId() {
        return mAccountId;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public String getRemoteUser() {
        return mRemoteUser;
    }

    public String getRemoteUri() {
        return mRemoteUri;
    }

    /**
     * @return what a contact search for the far side looks for: its user
     */
    public String getSearchData() {
        return mRemoteUser;
    }

    public String getRemoteDisplayName() {
        return mRemoteDisplayName;
    }

    public void setRemoteDisplayName(String remoteDisplayName) {
        mRemoteDisplayName = remoteDisplayName;
    }

    public ECallState getState() {
        return mState;
    }

    /**
     * @return how long the call has been answered, 0 before
     */
    public long getCallTimeMs() {
        return mAnswerTimestamp == 0 ? 0 : System.currentTimeMillis() - mAnswerTimestamp;
    }

    public boolean isOnHold() {
        return mOnHold;
    }

    public boolean isMuted() {
        return mMuted;
    }

    /**
     * @return false: the line joins no calls into conferences
     */
    public boolean isConference() {
        return false;
    }

    /**
     * @return whether the call is to a conference's bridge
     */
    public boolean isVccsCall() {
        return mVccsCall;
    }
}
