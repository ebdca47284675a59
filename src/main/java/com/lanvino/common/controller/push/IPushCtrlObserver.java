package com.lanvino.common.controller.push;

import com.lanvino.common.controller.accounts.Account;

/**
 * Hears of the push service: an account's state on the push server, a push test's result, and a
 * shutdown that push asked for.
 */
public interface IPushCtrlObserver {

    /**
     * An account's state on the push server: created or deleted, registered for push or not.
     */
    enum EStrettoAccountStatus {
        StrettoAccountCreated,
        StrettoAccountPushRegistered,
        StrettoAccountDeleted,
        StrettoAccountPushUnregistered
    }

    void onStrettoAccountStatusChange(Account account, EStrettoAccountStatus status);

    void onPushTestStatus(boolean fcmEnabled, String error);

    void onPushInitiatedShutdown();
}
