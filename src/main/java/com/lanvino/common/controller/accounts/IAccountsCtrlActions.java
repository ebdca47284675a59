package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.List;

public interface IAccountsCtrlActions {

    /**
     * The first enabled account, or null when none is.
     */
    Account getPrimaryAccount();

    Account getAccount(String nickname);

    Account getAccount(int id);

    List<Account> getAccounts();

    /**
     * Accounts that the filter lets through, e.g. AccountsFilter.ACTIVE_XMPP for the active XMPP
     * ones.
     */
    List<Account> getAccounts(AccountsFilter filter);

    /**
     * Registered accounts of that type.
     */
    List<Account> getActiveAccounts(EAccountType type);

    /**
     * Like getActiveAccounts, kept to those with SMS enabled.
     */
    List<Account> getActiveAccountsWithEnabledSMS(EAccountType type);

    List<Account> getActiveImAccountsForDomain(String domain);

    /**
     * userAtDomain is given as "user@domain".
     */
    Account getAccountForUserAtDomain(String userAtDomain, EAccountType type);


    /**
     * Adds the account or replaces the one with its id, and keeps it; with apply, an XMPP or SIP
     * account then logs in when it is enabled and out when not.
     */
    void changeAccount(Account account, boolean apply);

    /**
     * Whether calls from the account can carry video.
     */
    boolean isVideoEnabled(Account account);

    // Voicemail counts: message-waiting (MWI) subscriptions and unsolicited notices, of registered
    // accounts and of accounts that push keeps.

    int getVMCountForAllMwiSubscribedActiveAccounts();

    boolean isThereVMForActiveAccounts();

    boolean isThereUnsolicitedVMForActiveAccounts();

    int getUnsolicitedVMCountForAllActiveAccounts();

    boolean isThereVMForPushEnabledAccounts();

    int getVMCountForAllMwiSubscribedPushEnabledAccounts();

    boolean isThereUnsolicitedVMForPushEnabledAccounts();

    int getUnsolicitedVMCountForAllPushEnabledAccounts();

    /**
     * Accounts of that type that a push server keeps reachable.
     */
    List<Account> getAccountsWithActivePush(EAccountType type);

    /**
     * Accounts of that type whose push registration failed; compare getAccountsWithActivePush.
     */
    List<Account> getPushRegistrationFailedAccounts(EAccountType type);
}
