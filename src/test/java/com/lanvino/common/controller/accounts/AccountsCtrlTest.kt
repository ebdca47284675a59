/*
 * Exercises the accounts controller's filters, primary account choice and persistence. Two
 * accounts are added through changeAccount while an observer records primary-account changes. A
 * fresh AccountsCtrl built on the same application then reads them back.
 */
package com.lanvino.common.controller.accounts

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.Observables
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsCtrlTest {

    /**
     * Builds an unsaved account with a nickname and an enabled flag; changeAccount does the
     * storing.
     */
    private fun account(id: Int, type: EAccountType, nickname: String, enabled: Boolean) =
            Account(id, type).apply {
                set(EAccountSetting.Nickname, nickname)
                setEnabled(enabled)
            }

    @Test
    fun filtersAndPrimaryAccount() {
        val accounts = Controllers.get().accounts
        // A fresh controller starts with no primary account.
        assertNull(accounts.primaryAccount)
        val primaries = mutableListOf<Account?>()
        val observer = object : IAccountsCtrlObserver {
            override fun onAccountStatusChanged(account: Account, wasEnabled: Boolean) {}
            override fun onPrimaryAccountChanged(account: Account?) { primaries.add(account) }
            override fun onAccountsChanged(info: AccountsChangeInfo) {}
            override fun onAccountVMNumberChanged(voiceMail: VoiceMail) {}
            override fun onServiceConnectionStatusChanged(connected: Boolean) {}
        }
        Observables.get().accounts.attachObserver(observer)

        // The disabled SIP account is stored but does not become primary.
        accounts.changeAccount(account(1, EAccountType.Sip, "sip", false), true)
        val xmpp = account(2, EAccountType.Xmpp, "chat", true)
        accounts.changeAccount(xmpp, true)

        assertSame(xmpp, accounts.primaryAccount)
        // Exactly one primary change was announced, for the enabled XMPP account.
        assertEquals(listOf(xmpp), primaries)
        assertEquals(listOf(xmpp), accounts.getAccounts(AccountsFilter.XMPP))
        // Enabled is not enough for ACTIVE_XMPP; in XmppRegistrationTest the account is listed
        // only after it registers.
        assertEquals(emptyList<Account>(), accounts.getAccounts(AccountsFilter.ACTIVE_XMPP))
        assertEquals("sip", accounts.getAccount(1)!!.getStr(EAccountSetting.Nickname))

        // kept across a restart of the controller
        val reloaded = AccountsCtrl(BriaGraph.application)
        // Accounts come back ordered by id, and can be found by nickname as well as by id.
        assertEquals(listOf(1, 2), reloaded.accounts.map { it.id })
        assertEquals(2, reloaded.getAccount("chat")!!.id)
        assertEquals(EAccountType.Xmpp, reloaded.primaryAccount!!.type)
    }
}
