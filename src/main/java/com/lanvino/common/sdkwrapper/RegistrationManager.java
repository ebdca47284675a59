package com.lanvino.common.sdkwrapper;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.pb.Xmpp;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs the app's XMPP and SIP accounts in to the stack and out again, and tells which stack
 * account is which app account.
 */
public class RegistrationManager {

    private static final String TAG = "RegistrationManager";

    public interface StatusListener {
        void onStatus(Account account, EAccountStatus status);
    }

    public interface VoiceMailListener {
        void onVoiceMail(Account account, VoiceMail voiceMail);
    }

    /**
     * All keyed by the app account's id; concurrent maps because the stack's thread reads them
     * while accounts are registered.
     */
    private final Map<Integer, XmppAccount> mXmppAccounts = new ConcurrentHashMap<>();
    private final Map<Integer, SipAccount> mSipAccounts = new ConcurrentHashMap<>();
    private final Map<Integer, Account> mAccounts = new ConcurrentHashMap<>();
    /** The type, address and password each account is logged in with. */
    private final Map<Integer, String> mLogins = new ConcurrentHashMap<>();
    /**
     * Set by CallManager's constructor before any SIP account registers.
     */
    private SipAccountHandler mCallHandler;
    private volatile VoiceMailListener mVoiceMailListener;

    void setCallHandler(SipAccountHandler callHandler) {
        mCallHandler = callHandler;
    }

    /** Hears the message-waiting notices of the SIP accounts, which subscribe when registered. */
    public void setVoiceMailListener(VoiceMailListener listener) {
        mVoiceMailListener = listener;
    }

    /**
     * Logs the account in; the listener hears each status on the stack's thread. An account that
     * is already logged in with the same user, domain and password stays as it is, so a change of
     * its other settings does not log it in again.
     */
    public void register(Account account, StatusListener listener) {
        Xmpp.XmppAccountSettings settings = new Xmpp.XmppAccountSettings(account.getStr(EAccountSetting.UserName),
                account.getStr(EAccountSetting.Domain), account.getStr(EAccountSetting.Password));
        String login = account.getType() + " " + settings.getUsername() + "@" + settings.getDomain() + " " + settings.getPassword();
        // With the same login, only the Account object is replaced, so later events carry its new
        // settings without a new login.
        if (login.equals(mLogins.get(account.getId()))) {
            mAccounts.put(account.getId(), account);
            return;
        }
        // Any earlier login goes first, so an account is in at most one of the stack maps.
        unregister(account);
        mLogins.put(account.getId(), login);
        if (account.getType() == EAccountType.Sip) {
            registerSip(account, listener);
            return;
        }
        XmppAccount xmppAccount = XmppAccount.create(settings);
        xmppAccount.addHandler(new XmppAccountHandler() {
            @Override
            public void onAccountStatusChangedEvent(XmppAccount xmpp, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
                Account current = getAccount(xmpp);
                // Events from an account unregistered since find no entry and are dropped.
                if (current == null) {
                    return;
                }
                switch (event.getAccountStatus()) {
                    case Connecting:
                        listener.onStatus(current, EAccountStatus.TryingToRegister);
                        break;
                    case Connected:
                        listener.onStatus(current, EAccountStatus.Registered);
                        break;
                    case Failure:
                        Log.w(TAG, "Account " + xmpp.getUserAtDomain() + " failed to register: " + event.getErrorText());
                        listener.onStatus(current, EAccountStatus.RegistrationFailed);
                        break;
                    case Disconnected:
                        listener.onStatus(current, EAccountStatus.Unregistered);
                        break;
                }
            }
        });
        // The maps are filled before enable, so the first status event finds its account.
        mAccounts.put(account.getId(), account);
        mXmppAccounts.put(account.getId(), xmppAccount);
        xmppAccount.enable();
    }

    private void registerSip(Account account, StatusListener listener) {
        SipAccount sipAccount = SipAccount.create(account.getStr(EAccountSetting.UserName),
                account.getStr(EAccountSetting.Domain), account.getStr(EAccountSetting.Password), "");
        sipAccount.addHandler(new SipAccountHandler() {
            @Override
            public void onRegistrationStatusChanged(SipAccount sip, SipAccount.Status status, String errorText) {
                Account current = getAccount(sip);
                if (current == null) {
                    return;
                }
                switch (status) {
                    case Registering:
                        listener.onStatus(current, EAccountStatus.TryingToRegister);
                        break;
                    case Registered:
                        listener.onStatus(current, EAccountStatus.Registered);
                        // Subscribes on every Registered, re-registrations included.
                        sip.subscribeMessageWaiting();
                        break;
                    case Failure:
                        Log.w(TAG, "Account " + sip.getAor() + " failed to register: " + errorText);
                        listener.onStatus(current, EAccountStatus.RegistrationFailed);
                        break;
                    case Unregistered:
                        listener.onStatus(current, EAccountStatus.Unregistered);
                        break;
                }
            }

            @Override
            public void onMessageWaiting(SipAccount sip, int newMessages) {
                Account current = getAccount(sip);
                VoiceMailListener voiceMailListener = mVoiceMailListener;
                if (current != null && voiceMailListener != null) {
                    voiceMailListener.onVoiceMail(current, new VoiceMail(newMessages));
                }
            }
        });
        // All SIP accounts share the CallManager handler, which must be set before this runs.
        sipAccount.addHandler(mCallHandler);
        mAccounts.put(account.getId(), account);
        mSipAccounts.put(account.getId(), sipAccount);
        sipAccount.enable();
    }

    public void unregister(Account account) {
        // Entries go before disable, so the status events that disable brings find no account and
        // are dropped.
        mAccounts.remove(account.getId());
        mLogins.remove(account.getId());
        SipAccount sipAccount = mSipAccounts.remove(account.getId());
        if (sipAccount != null) {
            sipAccount.disable();
        }
        XmppAccount xmppAccount = mXmppAccounts.remove(account.getId());
        if (xmppAccount != null) {
            xmppAccount.disable();
        }
    }

    public XmppAccount getXmppAccount(Account account) {
        return mXmppAccounts.get(account.getId());
    }

    public SipAccount getSipAccount(Account account) {
        return mSipAccounts.get(account.getId());
    }

    public Account getAccount(SipAccount sipAccount) {
        for (Map.Entry<Integer, SipAccount> e : mSipAccounts.entrySet()) {
            // Matched by reference; once the account is unregistered this finds nothing and
            // returns null.
            if (e.getValue() == sipAccount) {
                return mAccounts.get(e.getKey());
            }
        }
        return null;
    }

    public Account getAccount(XmppAccount xmppAccount) {
        for (Map.Entry<Integer, XmppAccount> e : mXmppAccounts.entrySet()) {
            // XMPP accounts are matched with equals, not by reference as SIP ones are.
            if (e.getValue().equals(xmppAccount)) {
                return mAccounts.get(e.getKey());
            }
        }
        return null;
    }
}
