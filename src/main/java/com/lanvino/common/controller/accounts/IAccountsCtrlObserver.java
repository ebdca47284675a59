package com.lanvino.common.controller.accounts;

/** Hears the accounts; only the status change must be handled. */
public interface IAccountsCtrlObserver {

    void onAccountStatusChanged(Account account, boolean wasEnabled);

    /**
     * The rest are empty by default, so an observer hears only what it overrides.
     */
    default void onPrimaryAccountChanged(Account account) {
    }

    default void onAccountsChanged(AccountsChangeInfo info) {
    }

    default void onAccountVMNumberChanged(VoiceMail voiceMail) {
    }

    default void onServiceConnectionStatusChanged(boolean connected) {
    }
}
