/*
 * Robolectric tests for loading a BroadWorks directory from a local XSI stub server that is backed
 * by a CSV file and accepts ann with password "secret". enableBroadWorks sets up a SIP account and
 * waits for the SDK and main threads. It then sets the XSI server, credentials and feature flags
 * and marks the feature purchased. reload asks the contact controller to reload and blocks on a
 * latch until its observable fires. The tests check the loaded count and filtering, a 401 toast
 * that keeps the earlier list, fallback to the account's BroadWorks credentials, and that the
 * feature stays off until bought.
 */
package com.lanvino.common.controller.contacts.bw

import android.os.Looper
import com.counterpath.sdk.SdkThread
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider
import com.lanvino.voip.LanvinoApplication
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xsi.XsiServer

@RunWith(RobolectricTestRunner::class)
class BroadWorksDirectoryTest {

    /**
     * The controller is taken from the running application instance.
     */
    private val controller = (RuntimeEnvironment.getApplication() as LanvinoApplication).controller
    /**
     * JUnit creates a new instance for each test, so each test gets its own server, which
     * stopServer stops afterwards.
     */
    private val server = XsiServer(File("stubs/xsi/enterprise-directory.csv"), "ann@example.com", "secret")

    @After
    fun stopServer() = server.stop()

    /** Turns BroadWorks on for a SIP account; the test itself buys the feature. */
    private fun enableBroadWorks(xsiPassword: String, bwPassword: String? = null) {
        // Account 1 is SIP on example.com. Its BroadWorks user name and password are set only when
        // bwPassword is given.
        Controllers.get().accounts.changeAccount(Account(1, EAccountType.Sip).apply {
            set(EAccountSetting.Nickname, "work")
            set(EAccountSetting.Domain, "example.com")
            if (bwPassword != null) {
                set(EAccountSetting.BwUserName, "ann")
                set(EAccountSetting.BwPassword, bwPassword)
            }
            setEnabled(true)
        }, true)
        // the account registers before BroadWorks is on, so only the test's own reload runs
        SdkThread.awaitIdle(5000)
        // The SDK thread and then the main looper are drained, so registration is finished before
        // any BroadWorks setting changes.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = Controllers.get().settings
        settings.set(ESetting.BroadWorksXsiServer, server.url)
        settings.set(ESetting.BroadWorksXsiUsername, "ann")
        settings.set(ESetting.BroadWorksXsiPassword, xsiPassword)
        settings.set(ESetting.FeatureBroadWorks, true)
        // The flags come before the purchase. unpaidBroadWorksIsOff shows that the flags alone do
        // not enable BroadWorks.
        settings.set(ESetting.BroadWorksEnabled, true)
        (controller.billingCtrl as BillingCtrl).setPurchased(EBillingItem.BroadWorksFeature)
    }

    private fun reload(): IFilterableSimpleDataProvider<BWContactDataObject> {
        val updated = CountDownLatch(1)
        // The observer is attached before the reload is requested, so the update cannot be missed.
        // It counts down on any notification.
        controller.bwContactCtrl.observable.attachObserver { updated.countDown() }
        controller.bwContactCtrl.events.reloadContactData()
        // The test fails if no update arrives within ten seconds. The main looper is then idled so
        // that posted results apply before the provider is read.
        assertTrue(updated.await(10, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
        return controller.bwContactCtrl.events.dataProvider
    }

    @Test
    fun reloadPagesThroughTheDirectoryAndFilters() {
        enableBroadWorks("secret")
        val provider = reload()
        // All 250 entries of the stub directory are loaded across pages, and the first one is Ann.
        assertEquals(250, provider.itemsCount)
        assertEquals("Ann", provider.getItemAt(0).firstName)

        val filtered = CountDownLatch(1)
        // Filtering completes asynchronously. The loop waits up to 200 × 50 ms, about 10 s, and
        // idles the main looper between waits so the result can be posted.
        provider.filter.filter("ann sm") { filtered.countDown() }
        for (i in 1..200) {
            if (filtered.await(50, TimeUnit.MILLISECONDS)) break
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The two-word query "ann sm" leaves Ann Smith as the only match.
        assertEquals(listOf("Ann Smith"), (0 until provider.itemsCount).map {
            provider.getItemAt(it).run { "$firstName $lastName" }
        })
    }

    @Test
    fun wrongCredentialsShowAToastAndKeepTheLoadedList() {
        // With the wrong XSI password nothing loads, and the toast carries the 401 status.
        enableBroadWorks("guess")
        assertEquals(0, reload().itemsCount)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("401"))

        // The correct password loads 250 entries. After switching back to the wrong one, the
        // failed reload leaves those 250 in place. ShadowToast.reset makes sure the second 401
        // toast is a new one.
        Controllers.get().settings.set(ESetting.BroadWorksXsiPassword, "secret")
        assertEquals(250, reload().itemsCount)
        ShadowToast.reset()
        Controllers.get().settings.set(ESetting.BroadWorksXsiPassword, "guess")
        assertEquals(250, reload().itemsCount)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("401"))
    }

    @Test
    fun withoutXsiCredentialsTheAccountKeepsItsOwn() {
        // The XSI password is empty but the account has BroadWorks credentials, and all 250
        // entries still load.
        enableBroadWorks("", bwPassword = "secret")
        assertEquals(250, reload().itemsCount)
    }

    @Test
    fun unpaidBroadWorksIsOff() {
        // The feature and enabled flags are on but nothing is bought, so isBroadworksEnabled stays
        // false until setPurchased.
        Controllers.get().settings.set(ESetting.FeatureBroadWorks, true)
        Controllers.get().settings.set(ESetting.BroadWorksEnabled, true)
        assertFalse(controller.broadworksCtrl.events.isBroadworksEnabled)

        (controller.billingCtrl as BillingCtrl).setPurchased(EBillingItem.BroadWorksFeature)
        assertTrue(controller.broadworksCtrl.events.isBroadworksEnabled)
    }
}
