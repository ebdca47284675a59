/*
 * Loads the accounts from the "accounts" SharedPreferences file as a JSON array when constructed,
 * keeps them in list order and rewrites the whole array on every change. Once the stack is ready,
 * onStackManagerInitialized takes its RegistrationManager and applies each account, so enabled
 * XMPP and SIP accounts register and the others unregister; changeAccount applies only when asked.
 * Registration reports reach observers through onStatus, which drops repeats of the current
 * status, and message-waiting notices fill a per-account voicemail map that the counts read. The
 * list is guarded by this object's lock, and readers get copies.
 */
package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the accounts, in SharedPreferences, logs the enabled XMPP and SIP ones in through the
 * stack's RegistrationManager, and tells its observers of their changes.
 */
public class AccountsCtrl extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> implements IAccountsCtrlActions {

    private final SharedPreferences mPrefs;
    /**
     * Guarded by this object's monitor: getPrimaryAccount, getAccounts and changeAccount hold it,
     * save runs only inside changeAccount's lock, and other readers use the copy from getAccounts.
     */
    private final List<Account> mAccounts = new ArrayList<>();
    /**
     * Null until onStackManagerInitialized; apply does nothing while it is null, so accounts
     * changed before then are only saved and get registered when the stack initializes.
     */
    private RegistrationManager mRegistration;
    /** each SIP account's voicemail as its last message-waiting notice gave it, by account id */
    private final Map<Integer, VoiceMail> mVoiceMails = new ConcurrentHashMap<>();

    public AccountsCtrl(@NonNull Context context) {
        super(context);
        mPrefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
        try {
            // A missing entry reads as the empty array, so a first run starts with no accounts.
            JSONArray array = new JSONArray(mPrefs.getString("accounts", "[]"));
            for (int i = 0; i < array.length(); i++) {
                mAccounts.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Data that does not parse, or lacks an id, type, enabled flag or settings object,
            // stops construction rather than dropping accounts.
            throw new IllegalStateException("Bad stored accounts", e);
        }
    }

    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager aSipStackMgr) {
        super.onStackManagerInitialized(aSipStackMgr);
        mRegistration = aSipStackMgr.getRegistrationManager();
        // Set before the accounts are applied, so notices that arrive while they register already
        // reach onVoiceMail.
        mRegistration.setVoiceMailListener(this::onVoiceMail);
        // Iterates a copy, so a changeAccount on another thread cannot disturb the loop.
        for (Account account : getAccounts()) {
            apply(account);
        }
    }

    @Override
    public void onDestroyCtrl() {
        for (Account account : getAccounts()) {
            // Each account is unregistered here, including disabled and SmsApi ones that apply
            // would have skipped.
            mRegistration.unregister(account);
        }
        super.onDestroyCtrl();
    }

    /**
     * Logs an XMPP or SIP account in when it is enabled, and out when not.
     */
    private void apply(Account account) {
        // SmsApi accounts never go through registration and keep their status; a null manager
        // means the stack is not ready, and onStackManagerInitialized applies the account later.
        if (account.getType() == EAccountType.SmsApi || mRegistration == null) {
            return;
        }
        if (account.isEnabled()) {
            // The manager gets onStatus as the callback for this account's status reports.
            mRegistration.register(account, this::onStatus);
        } else {
            mRegistration.unregister(account);
            // Disabled is set directly rather than awaiting a report, so observers learn of it at
            // once; if the account was already Disabled, onStatus sends nothing.
            onStatus(account, EAccountStatus.Disabled);
        }
    }

    /**
     * Observers hear a status only when it differs from the account's last one.
     */
    private void onStatus(Account account, EAccountStatus status) {
        // A report equal to the current status is dropped, so repeated Registered reports from the
        // stack cause a single notification.
        if (account.getAccountStatus() == status) {
            return;
        }
        account.setAccountStatus(status);
        // The flag passed is the account's enabled state at the time of the report.
        notifyObserver(observer -> observer.onAccountStatusChanged(account, account.isEnabled()));
    }

    private void onVoiceMail(Account account, VoiceMail voiceMail) {
        // Replaced on each notice, so only the latest count counts; entries stay after an account
        // unregisters, but the counts below read only registered accounts.
        mVoiceMails.put(account.getId(), voiceMail);
        notifyObserver(observer -> observer.onAccountVMNumberChanged(voiceMail));
    }

    @Override
    public IAccountsCtrlActions getEvents() {
        return this;
    }

    @Override
    public synchronized Account getPrimaryAccount() {
        for (Account account : mAccounts) {
            if (account.isEnabled()) {
                return account;
            }
        }
        return null;
    }

    @Override
    public Account getAccount(String nickname) {
        for (Account account : getAccounts()) {
            // Compares the stored or default nickname with equals; the first match in list order
            // is returned.
            if (account.getStr(EAccountSetting.Nickname).equals(nickname)) {
                return account;
            }
        }
        return null;
    }

    @Override
    public Account getAccount(int id) {
        for (Account account : getAccounts()) {
            if (account.getId() == id) {
                return account;
            }
        }
        return null;
    }

    @Override
    public synchronized List<Account> getAccounts() {
        // Callers may iterate or change the returned list freely, but the Account objects in it
        // are the live ones.
        return new ArrayList<>(mAccounts);
    }

    @Override
    public List<Account> getAccounts(AccountsFilter filter) {
        List<Account> result = new ArrayList<>();
        for (Account account : getAccounts()) {
            if (filter.pass(account)) {
                result.add(account);
            }
        }
        return result;
    }

    @Override
    public List<Account> getActiveAccounts(EAccountType type) {
        return getAccounts(account -> account.getType() == type && account.isRegistered());
    }

    @Override
    public List<Account> getActiveAccountsWithEnabledSMS(EAccountType type) {
        return getAccounts(account -> account.getType() == type && account.isRegistered()
                && account.getBool(EAccountSetting.IsSMS));
    }

    @Override
    public List<Account> getActiveImAccountsForDomain(String domain) {
        // Domains match ignoring case; an account counts for IM if it is XMPP, or another type
        // with IsIMPresence on.
        return getAccounts(account -> account.isRegistered() && account.getStr(EAccountSetting.Domain).equalsIgnoreCase(domain)
                && (account.getType() == EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence)));
    }

    @Override
    public Account getAccountForUserAtDomain(String userAtDomain, EAccountType type) {
        // Joins UserName and Domain with @ and compares ignoring case: user u and domain d match
        // U@D.
        List<Account> found = getAccounts(account -> account.getType() == type
                && (account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain)).equalsIgnoreCase(userAtDomain));
        // With several matches, the first in list order wins.
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public void changeAccount(Account account, boolean apply) {
        Account primary;
        // Held across the replace and the save so no other change can come between them; observers
        // are told only after it is released.
        synchronized (this) {
            primary = getPrimaryAccount();
            Account old = getAccount(account.getId());
            if (old != null) {
                // indexOf finds the very object getAccount returned, since the copy holds the
                // list's own references; the new object takes the same position, keeping list
                // order and so the primary choice.
                mAccounts.set(mAccounts.indexOf(old), account);
            } else {
                mAccounts.add(account);
            }
            save();
        }
        notifyObserver(observer -> observer.onAccountsChanged(new AccountsChangeInfo()));
        // Reference comparison: replacing the primary with a new object of the same id counts as a
        // change, as does enabling an account listed before the old primary.
        if (primary != getPrimaryAccount()) {
            // The primary is read again inside the notification, so observers get it as it stands
            // when they are told.
            notifyObserver(observer -> observer.onPrimaryAccountChanged(getPrimaryAccount()));
        }
        if (apply) {
            apply(account);
        }
    }

    @Override
    public boolean isVideoEnabled(Account account) {
        // Video calls go over SIP.
        return account != null && account.getType() == EAccountType.Sip;
    }

    /** New voice messages of the registered accounts' mailboxes; an unknown count (-1) adds none. */
    @Override
    public int getVMCountForAllMwiSubscribedActiveAccounts() {
        int count = 0;
        // Example: registered accounts with notices of 3 and -1 and one with none give 3 + 0 + 0 =
        // 3.
        for (Account account : getAccounts(Account::isRegistered)) {
            VoiceMail voiceMail = mVoiceMails.get(account.getId());
            count += voiceMail == null ? 0 : Math.max(0, voiceMail.getNewMessageCount());
        }
        return count;
    }

    @Override
    public boolean isThereVMForActiveAccounts() {
        for (Account account : getAccounts(Account::isRegistered)) {
            VoiceMail voiceMail = mVoiceMails.get(account.getId());
            // Any non-zero count counts, so an unknown count of -1 reports voicemail here though
            // it adds nothing to the total above.
            if (voiceMail != null && voiceMail.getNewMessageCount() != 0) {
                return true;
            }
        }
        return false;
    }

    // Voicemail comes only by message-waiting notices: the app keeps no unsolicited count and no
    // push registrations, so the unsolicited and push-enabled figures stay empty.

    @Override
    public boolean isThereUnsolicitedVMForActiveAccounts() {
        return false;
    }

    @Override
    public int getUnsolicitedVMCountForAllActiveAccounts() {
        return 0;
    }

    @Override
    public boolean isThereVMForPushEnabledAccounts() {
        return false;
    }

    @Override
    public int getVMCountForAllMwiSubscribedPushEnabledAccounts() {
        return 0;
    }

    @Override
    public boolean isThereUnsolicitedVMForPushEnabledAccounts() {
        return false;
    }

    @Override
    public int getUnsolicitedVMCountForAllPushEnabledAccounts() {
        return 0;
    }

    @Override
    public List<Account> getAccountsWithActivePush(EAccountType type) {
        return new ArrayList<>();
    }

    @Override
    public List<Account> getPushRegistrationFailedAccounts(EAccountType type) {
        return new ArrayList<>();
    }

    private void save() {
        // Each account becomes an object with id, type name, enabled and settings keyed by
        // EAccountSetting name, the shape fromJson reads back.
        JSONArray array = new JSONArray();
        try {
            for (Account account : mAccounts) {
                JSONObject settings = new JSONObject();
                for (Map.Entry<EAccountSetting, Object> e : account.getAccountSettings().entrySet()) {
                    settings.put(e.getKey().name(), e.getValue());
                }
                array.put(new JSONObject().put("id", account.getId()).put("type", account.getType().name())
                        .put("enabled", account.isEnabled()).put("settings", settings));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so later reads of these preferences see the new array.
        mPrefs.edit().putString("accounts", array.toString()).apply();
    }

    private static Account fromJson(JSONObject json) throws JSONException {
        // An unknown type name throws IllegalArgumentException from valueOf, which the
        // constructor's JSONException catch does not take.
        Account account = new Account(json.getInt("id"), EAccountType.valueOf(json.getString("type")));
        account.setEnabled(json.getBoolean("enabled"));
        JSONObject settings = json.getJSONObject("settings");
        // Only stored names that match a constant are read; others are skipped, and absent ones
        // fall back to defaults.
        for (EAccountSetting key : EAccountSetting.values()) {
            if (settings.has(key.name())) {
                // Values come back as JSON parsed them, so a Boolean stays Boolean and a String
                // stays String.
                account.set(key, settings.get(key.name()));
            }
        }
        return account;
    }
}
