/*
 * A test on one account for AccountsCtrl.getAccounts, with ready-made filters for XMPP accounts
 * and registered XMPP accounts.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.branding.EAccountType;

public interface AccountsFilter {

    AccountsFilter XMPP = account -> account.getType() == EAccountType.Xmpp;

    AccountsFilter ACTIVE_XMPP = account -> account.getType() == EAccountType.Xmpp && account.isRegistered();

    boolean pass(Account account);
}
