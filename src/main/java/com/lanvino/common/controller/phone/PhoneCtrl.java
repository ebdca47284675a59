package com.lanvino.common.controller.phone;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.counterpath.sdk.SipCall;
import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApi;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SipAddressUtils;

import java.util.List;
import java.util.Locale;

/**
 * Places and handles the SIP calls through the stack's CallManager, keeps the calls API, and
 * opens the call screen when a call comes while there was none.
 */
public class PhoneCtrl extends RCtrlBase<Object, IPhoneCtrlEvents> implements IPhoneCtrlEvents {

    private CallManager mCallManager;
    private CallsApi mCallsApi;
    private volatile BriaError mLastError;

    public PhoneCtrl(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager aSipStackMgr) {
        super.onStackManagerInitialized(aSipStackMgr);
        mCallManager = aSipStackMgr.getCallManager();
        mCallsApi = new CallsApi(mCallManager);
        mCallsApi.addListener(new CallsApiAdapter() {
            @Override
            public void onNewCall(@NonNull CallInfo call, boolean isActive) {
                if (mCallsApi.getCalls().size() == 1) {
                    Intent intent = new Intent(getContext(), ModuleClassFinder.instance.getCallActivityClass());
                    intent.setAction(GlobalConstants.INTENT_ACTION_ACTIVE_CALL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }

            @Override
            public void onCallEnded(@NonNull CallInfo call, boolean isActive) {
                CallLogEntity entity = new CallLogHelper(getContext(), Controllers.get()).generateCallLogEntity(call.getCallData());
                if (entity != null) {
                    Controllers.get().callLog.getApi().add(entity).subscribe(id -> { }, e -> Log.e("PhoneCtrl", "call log", e));
                }
            }
        });
    }

    @Override
    public IPhoneCtrlEvents getEvents() {
        return this;
    }

    @Override
    public CallsApi getCallsApi() {
        return mCallsApi;
    }

    private IAccountsCtrlActions accounts() {
        return getController().getAccountsCtrl().getEvents();
    }

    private boolean fail(int message) {
        mLastError = new BriaError(getContext().getString(message));
        return false;
    }

    @Override
    public boolean call(String number, String accountNickname, String displayName, CallData.ECallType type) {
        mLastError = null;
        String target = number == null ? "" : number.trim();
        if (target.isEmpty()) {
            return fail(R.string.tDialNumberIncorrect1);
        }
        Account account;
        if (TextUtils.isEmpty(accountNickname)) {
            List<Account> registered = accounts().getActiveAccounts(EAccountType.Sip);
            account = registered.isEmpty() ? null : registered.get(0);
        } else {
            account = accounts().getAccount(accountNickname);
        }
        if (account == null || account.getType() != EAccountType.Sip || !account.isRegistered()
                || mCallManager.call(account, target, displayName, type) == null) {
            return fail(R.string.tNoRegisteredSipAccount);
        }
        return true;
    }

    @Override
    public boolean callVideo(String number, String accountNickname, String displayName) {
        return call(number, accountNickname, displayName, CallData.ECallType.Video);
    }

    @Override
    public boolean prefixCall(String number, String accountNickname, String displayName) {
        return call(prefix() + number, accountNickname, displayName, CallData.ECallType.Generic);
    }

    @Override
    public boolean isPrefixCallingEnabled() {
        return !prefix().isEmpty();
    }

    private String prefix() {
        return getController().getSettingsCtrl().getEvents().getStr(ESetting.CallPrefix);
    }

    @Override
    public boolean transfer(int callId, String number, String accountNickname, boolean attended) {
        mLastError = null;
        CallData call = mCallManager.getCall(callId);
        if (call == null || !call.isTransferPossible() || TextUtils.isEmpty(number)) {
            return fail(R.string.tPhoneTabTransferNotPossible);
        }
        Account account = accounts().getAccount(TextUtils.isEmpty(accountNickname) ? call.getAccountNickname() : accountNickname);
        String target = SipAddressUtils.isHasDomain(number) || account == null
                ? number.trim() : SipAddressUtils.getAddress(number.trim(), account.getStr(EAccountSetting.Domain));
        if (!attended) {
            mCallManager.transfer(callId, target);
            return true;
        }
        for (CallData other : mCallManager.getCalls()) {
            if (other != call && other.isTransferPossible() && other.getRemoteUri().equalsIgnoreCase("sip:" + target)) {
                mCallManager.transfer(callId, other.getCallId());
                return true;
            }
        }
        return fail(R.string.tPhoneTabTransferNotPossible);
    }

    @Override
    public void hold(int callId, boolean hold) {
        mCallManager.hold(callId, hold);
    }

    @Override
    public void mute(int callId, boolean mute) {
        mCallManager.mute(callId, mute);
    }

    @Override
    public void sendDtmf(int callId, String digits) {
        mCallManager.sendDtmf(callId, digits);
    }

    @Override
    public void hangUp(int callId) {
        mCallManager.end(callId);
    }

    @Override
    public void incomingVoipCallDeclined(int callId) {
        mCallManager.end(callId);
    }

    @Nullable
    @Override
    public BriaError getLastError() {
        return mLastError;
    }

    @Override
    public int getCallCount() {
        return mCallManager.getCalls().size();
    }

    @Override
    public List<CallData> getCallListCopy() {
        return mCallManager.getCalls();
    }

    @Override
    public EPhoneState getPhoneState() {
        List<CallData> calls = mCallManager.getCalls();
        for (CallData call : calls) {
            if (call.getState() != SipCall.State.Incoming) {
                return EPhoneState.eInCall;
            }
        }
        return calls.isEmpty() ? EPhoneState.eIdle : EPhoneState.eRinging;
    }

    @Override
    public boolean callRecordingEnabled() {
        return getController().getSettingsCtrl().getEvents().getBool(ESetting.FeatureCallRecording);
    }

    @Override
    public boolean isCallbackEnabled() {
        return false;
    }

    @Override
    public String getFormattedNumber(String number, boolean e164) {
        String country = Locale.getDefault().getCountry();
        String formatted = e164 ? PhoneNumberUtils.formatNumberToE164(number, country) : PhoneNumberUtils.formatNumber(number, country);
        return formatted == null ? number : formatted;
    }

    @Nullable
    @Override
    public String getVoiceMailNumber(String accountNickname) {
        Account account = accounts().getAccount(accountNickname);
        return account == null ? null : account.getStr(EAccountSetting.VMNumber);
    }
}
