package com.lanvino.common.sdkwrapper;

import android.content.Context;

import com.counterpath.sdk.SipCall;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.SipAddressUtils;

/**
 * What the app knows of one SIP call: the stack's call, whose account made or got it, the far
 * side, and when it started, was answered and ended.
 */
public class CallData {

    public enum ECallType {
        Generic,
        Video
    }

    private final SipCall mCall;
    private final String mAccountNickname;
    private final String mRemoteDisplayName;
    private final ECallType mType;
    /**
     * Set when this object is built, that is, when the call is placed or first seen.
     */
    private final long mCallStartTimestamp = System.currentTimeMillis();
    /**
     * Zero means not yet answered or ended; volatile because the stack's thread writes these and
     * other threads read them.
     */
    private volatile long mCallAnswerTimestamp;
    private volatile long mCallDisconnectTimestamp;
    private volatile String mCollabUrl;
    private volatile boolean mHostedCollab;

    /**
     * @param remoteDisplayName the name the caller gave the far side; empty takes the one the line
     *                          gives, which may be empty too
     */
    CallData(SipCall call, String accountNickname, String remoteDisplayName, ECallType type) {
        mCall = call;
        mAccountNickname = accountNickname;
        mRemoteDisplayName = remoteDisplayName == null || remoteDisplayName.isEmpty() ? call.getRemoteDisplayName() : remoteDisplayName;
        mType = type;
    }

    /** Notes the answer and end times as the call reaches those states. */
    void onStateChanged() {
        long now = System.currentTimeMillis();
        // Only the first Connected and the first Ended are noted, so later changes keep the answer
        // time.
        if (mCall.getState() == SipCall.State.Connected && mCallAnswerTimestamp == 0) {
            mCallAnswerTimestamp = now;
        } else if (mCall.getState() == SipCall.State.Ended && mCallDisconnectTimestamp == 0) {
            mCallDisconnectTimestamp = now;
        }
    }

    SipCall getSipCall() {
        return mCall;
    }

    public int getCallId() {
        // The stack's handle is also the key CallManager files this call under.
        return mCall.handle();
    }

    public ECallType getType() {
        return mType;
    }

    /**
     * @return 0 for an outgoing call, 1 for an incoming one
     */
    public int getDirection() {
        return mCall.isIncoming() ? 1 : 0;
    }

    public SipCall.State getState() {
        return mCall.getState();
    }

    public boolean isLocalHold() {
        return mCall.isLocalHold();
    }

    public boolean isMuted() {
        return mCall.isMuted();
    }

    public String getAccountNickname() {
        return mAccountNickname;
    }

    public String getRemoteUser() {
        String address = mCall.getRemoteAddress();
        return address.substring(0, address.indexOf('@'));
    }

    public String getRemoteDomain() {
        String address = mCall.getRemoteAddress();
        // Everything after the first '@'; with no '@' this is the whole address.
        return address.substring(address.indexOf('@') + 1);
    }

    public String getRemoteUri() {
        return "sip:" + mCall.getRemoteAddress();
    }

    public String getRemoteSipDisplayName() {
        return mRemoteDisplayName;
    }

    public long getCallStartTimestamp() {
        return mCallStartTimestamp;
    }

    public long getCallAnswerTimestamp() {
        return mCallAnswerTimestamp;
    }

    public long getCallDisconnectTimestamp() {
        return mCallDisconnectTimestamp;
    }

    /**
     * @return the SIP status the call ended with, 0 while it lasts
     */
    public int getStatusCode() {
        return mCall.getStatusCode();
    }

    /**
     * The far side cancelled the call before it was answered.
     */
    public boolean getCallCancelled() {
        // 487 is the SIP Request Terminated status, the answer to a CANCEL.
        return getStatusCode() == 487;
    }

    /** Redirection (3xx) is not offered by the line, so no call here is redirected. */
    public boolean getCallRedirected() {
        return false;
    }

    /** Nothing in this build asks to leave a call out of the call log. */
    public boolean isSuppressLog() {
        return false;
    }

    /** Nothing in this build asks to log a missed call as answered. */
    public boolean isSuppressMissedCall() {
        return false;
    }

    /** Forwarding is not offered by the line, so no call here is forwarded. */
    public String getForwardTo() {
        return "";
    }

    public String getRemoteUserWithDomain() {
        return mCall.getRemoteAddress();
    }

    /** No dial plan changes the dialled number here, so this is the far side's user. */
    public String getRemoteUserNoDialPlanApplied() {
        return getRemoteUser();
    }

    /**
     * @return whether this call went to its account's voicemail number
     */
    public boolean isVoiceMail(Context context) {
        Account account = Controllers.get().accounts.getAccount(mAccountNickname);
        // An unknown account, or one with no voicemail number, means no call counts as voicemail.
        String voiceMail = account == null ? "" : account.getStr(EAccountSetting.VMNumber);
        // The number is compared with the far side's user only, not its domain.
        return !voiceMail.isEmpty() && SipAddressUtils.compare(voiceMail, getRemoteUser());
    }

    public boolean isTransferPossible() {
        // Only a Connected call counts; a ringing or ended one cannot be transferred.
        return mCall.getState() == SipCall.State.Connected;
    }

    /**
     * Marks a conference call: the conference's link, and whether the user hosts it.
     */
    public void setCollab(String collabUrl, boolean hostedCollab) {
        // Both fields are volatile but set one after the other, so a reader may see one updated
        // before the other.
        mCollabUrl = collabUrl;
        mHostedCollab = hostedCollab;
    }

    public String getCollabUrl() {
        return mCollabUrl;
    }

    public boolean isHostedCollab() {
        return mHostedCollab;
    }
}
