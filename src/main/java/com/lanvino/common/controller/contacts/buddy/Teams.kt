package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.AccountsFilter
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.util.SipAddressUtils

/**
 * The user's teams: the domains of the registered XMPP accounts. A buddy on one of them is a
 * team buddy.
 */
class Teams(private val accounts: IAccountsCtrlActions) {

    /**
     * Only active XMPP accounts count, so with none of them no buddy is a team buddy.
     */
    fun isTeamBuddy(buddy: Buddy): Boolean {
        val domain = SipAddressUtils.getDomain(buddy.imAddress)
        // Domains compare ignoring case: a buddy at A.com matches an account whose domain is
        // a.com.
        return accounts.getAccounts(AccountsFilter.ACTIVE_XMPP).any { it.getStr(EAccountSetting.Domain).equals(domain, ignoreCase = true) }
    }
}
