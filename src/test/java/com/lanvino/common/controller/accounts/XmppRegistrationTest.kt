/*
 * Registers an XMPP account against the SDK's in-process XMPP server and records every status
 * change the accounts observer reports. Each test resets the server to one known user, enables an
 * account for that user with some password and waits for the SDK to go idle. It then compares the
 * recorded status sequence, the ACTIVE_XMPP filter and the log.
 */
package com.lanvino.common.controller.accounts

import com.counterpath.sdk.SdkThread
import com.counterpath.sdk.XmppServer
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.Observables
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.voip.addEnabledAccount
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class XmppRegistrationTest {

    /**
     * A concurrent list, so observer callbacks can append while the test thread reads.
     */
    private val statuses = CopyOnWriteArrayList<EAccountStatus>()
    private val observer = object : IAccountsCtrlObserver {
        override fun onAccountStatusChanged(account: Account, wasEnabled: Boolean) {
            statuses.add(account.accountStatus)
        }
        override fun onPrimaryAccountChanged(account: Account?) {}
        override fun onAccountsChanged(info: AccountsChangeInfo) {}
        override fun onAccountVMNumberChanged(voiceMail: VoiceMail) {}
        override fun onServiceConnectionStatusChanged(connected: Boolean) {}
    }

    @Before
    fun provisionUser() {
        // Reset first so users from earlier tests do not carry over.
        XmppServer.get().reset()
        XmppServer.get().addUser("ann@example.com", "secret")
        Observables.get().accounts.attachObserver(observer)
    }

    private fun enableXmppAccount(password: String): Account {
        // Account id 1 logs in as "ann" with the given password; the server knows only "secret".
        val account = addEnabledAccount(1, EAccountType.Xmpp, "ann", password)
        SdkThread.awaitIdle(5000)
        return account
    }

    @Test
    fun enabledAccountLogsIn() {
        val account = enableXmppAccount("secret")
        // Exactly two changes: trying, then registered, with nothing between.
        assertEquals(listOf(EAccountStatus.TryingToRegister, EAccountStatus.Registered), statuses)
        // Once registered, the account counts as ACTIVE_XMPP.
        assertEquals(listOf(account), Controllers.get().accounts.getAccounts(AccountsFilter.ACTIVE_XMPP))

        account.setEnabled(false)
        // Disabling takes effect only after changeAccount is called again with the changed
        // account.
        Controllers.get().accounts.changeAccount(account, true)
        SdkThread.awaitIdle(5000)
        assertEquals(EAccountStatus.Disabled, account.accountStatus)
    }

    @Test
    fun wrongPasswordFails() {
        val account = enableXmppAccount("guess")
        assertEquals(listOf(EAccountStatus.TryingToRegister, EAccountStatus.RegistrationFailed), statuses)
        // The failure reason is checked through Robolectric's captured log.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("wrong password") })
        assertEquals(EAccountStatus.RegistrationFailed, account.accountStatus)
    }
}
