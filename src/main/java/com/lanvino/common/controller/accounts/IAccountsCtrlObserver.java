package com.lanvino.common.controller.accounts;

public interface IAccountsCtrlObserver {

    void onAccountStatusChanged(Account account, boolean wasEnabled);

    void onPrimaryAccountChanged(Account account);

    void onAccountsChanged(AccountsChangeInfo info);

    void onAccountVMNumberChanged(VoiceMail voiceMail);

    void onServiceConnectionStatusChanged(boolean connected);
}
