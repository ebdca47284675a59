package com.lanvino.common.sdkwrapper;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.pb.Xmpp;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs the app's XMPP accounts in to the stack and out again, and tells which stack account is
 * which app account.
 */
public class RegistrationManager {

    private static final String TAG = "RegistrationManager";

    public interface StatusListener {
        void onStatus(Account account, EAccountStatus status);
    }

    private final Map<Integer, XmppAccount> mXmppAccounts = new ConcurrentHashMap<>();
    private final Map<Integer, Account> mAccounts = new ConcurrentHashMap<>();

    /**
     * Logs the account in; the listener hears each status on the stack's thread. An account that
     * is already logged in with the same user, domain and password stays as it is, so a change of
     * its other settings does not log it in again.
     */
    public void register(Account account, StatusListener listener) {
        Xmpp.XmppAccountSettings settings = new Xmpp.XmppAccountSettings(account.getStr(EAccountSetting.UserName),
                account.getStr(EAccountSetting.Domain), account.getStr(EAccountSetting.Password));
        XmppAccount current = mXmppAccounts.get(account.getId());
        if (current != null && current.getSettings().getUsername().equals(settings.getUsername())
                && current.getSettings().getDomain().equals(settings.getDomain())
                && current.getSettings().getPassword().equals(settings.getPassword())) {
            mAccounts.put(account.getId(), account);
            return;
        }
        unregister(account);
        XmppAccount xmppAccount = XmppAccount.create(settings);
        xmppAccount.addHandler(new XmppAccountHandler() {
            @Override
            public void onAccountStatusChangedEvent(XmppAccount xmpp, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
                Account current = getAccount(xmpp);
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
        mAccounts.put(account.getId(), account);
        mXmppAccounts.put(account.getId(), xmppAccount);
        xmppAccount.enable();
    }

    public void unregister(Account account) {
        mAccounts.remove(account.getId());
        XmppAccount xmppAccount = mXmppAccounts.remove(account.getId());
        if (xmppAccount != null) {
            xmppAccount.disable();
        }
    }

    public XmppAccount getXmppAccount(Account account) {
        return mXmppAccounts.get(account.getId());
    }

    public Account getAccount(XmppAccount xmppAccount) {
        for (Map.Entry<Integer, XmppAccount> e : mXmppAccounts.entrySet()) {
            if (e.getValue().equals(xmppAccount)) {
                return mAccounts.get(e.getKey());
            }
        }
        return null;
    }
}
