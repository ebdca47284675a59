package com.lanvino.common.controller.phone;

import android.support.annotation.Nullable;

import com.lanvino.common.controller.phone.callsapi.CallsApi;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;

import java.util.List;

/**
 * The phone controller's actions. An action that cannot be carried out returns false, and
 * getLastError tells why.
 */
public interface IPhoneCtrlEvents {

    enum EPhoneState {
        eIdle,
        /** calls are only ringing here */
        eRinging,
        eInCall
    }

    CallsApi getCallsApi();

    /**
     * Calls the number ("user" or "user@domain") from the SIP account of that nickname, or from
     * the first registered one when the nickname is empty.
     *
     * @param displayName the far side's name, as the caller knows it; may be empty
     */
    boolean call(String number, String accountNickname, String displayName, CallData.ECallType type);

    boolean callVideo(String number, String accountNickname, String displayName);

    /**
     * Calls the number with the prefix set in the CallPrefix setting before it.
     */
    boolean prefixCall(String number, String accountNickname, String displayName);

    boolean isPrefixCallingEnabled();

    /**
     * Hands the call on to the number, a bare one taken in the domain of the account of that
     * nickname; an attended transfer joins the far side to this side's call with that number.
     */
    boolean transfer(int callId, String number, String accountNickname, boolean attended);

    void hold(int callId, boolean hold);

    void mute(int callId, boolean mute);

    void sendDtmf(int callId, String digits);

    void hangUp(int callId);

    void incomingVoipCallDeclined(int callId);

    /**
     * @return why the last action failed, null after one that did not
     */
    @Nullable
    BriaError getLastError();

    int getCallCount();

    List<CallData> getCallListCopy();

    EPhoneState getPhoneState();

    boolean callRecordingEnabled();

    /**
     * Whether calls are placed by asking a server to call this phone back; no such service is
     * set up in this build.
     */
    boolean isCallbackEnabled();

    /**
     * @return a phone number as it is shown, in the style of the device's country (in E.164 when
     * asked), or the number as it is when it is not a phone number
     */
    String getFormattedNumber(String number, boolean e164);

    /**
     * The voicemail number of the account of that nickname; null when there is no such account.
     */
    @Nullable
    String getVoiceMailNumber(String accountNickname);
}
