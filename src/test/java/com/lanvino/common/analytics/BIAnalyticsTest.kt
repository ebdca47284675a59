/*
 * Checks which business-intelligence events reach the SDK's events API. The SDK's posted-events
 * list is compared by header type and body fields. The first test shows that turning off usage
 * sharing stops later events. The second shows that closing and initializing again posts the
 * goodbye and a fresh hello.
 */
package com.lanvino.common.analytics

import com.counterpath.sdk.CpBIEventsApi
import com.counterpath.sdk.SdkThread
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BIAnalyticsTest {

    @Test
    fun eventsArePostedOnlyWhileTheUserSharesUsageData() {
        val settings = Controllers.get().settings
        settings.set(ESetting.FeatureBusinessIntel, true)
        settings.set(ESetting.ShareAnonymousUsageData, true)
        val phone = SipPhoneAndroid()
        // BIAnalytics is given both switches on; awaitIdle lets the startup events post before the
        // test acts.
        BIAnalytics.initializeBIEvent(BriaGraph.application, phone, settings)
        SdkThread.awaitIdle(5000)

        BIAnalytics.get().reportUIClick(BIAnalytics.DIAL_FROM_CALL_LOG_LISTING)
        Analytics.contextSend(BriaGraph.application, "fingerprint_authentication", "action_outcome", "success")
        // Turning sharing off is itself posted as the second BIOPT; the click and context send
        // after it must not appear.
        settings.set(ESetting.ShareAnonymousUsageData, false)
        BIAnalytics.get().reportUIClick("dial-from-IM")
        Analytics.contextSend(BriaGraph.application, "fingerprint_authentication", "action_outcome", "success")
        SdkThread.awaitIdle(5000)

        val posted = CpBIEventsApi.get(phone).postedEvents
        // CLHEL and BIOPT come from startup, and UICLK and fingerprint_authentication from the two
        // calls made while sharing. No UICLK for "dial-from-IM" and no second
        // fingerprint_authentication follow.
        assertEquals(listOf("CLHEL", "BIOPT", "UICLK", "fingerprint_authentication", "BIOPT"), posted.map { it.header.type })
        // single() also checks that each type asked for was posted exactly once; body fields
        // become a name to string-value map.
        val body = { type: String -> posted.single { it.header.type == type }.body.body.associate { it.name to it.value.stringValue } }
        assertEquals(mapOf("Target" to "dial-from-CallLog-listing"), body("UICLK"))
        assertEquals(mapOf("action_outcome" to "success"), body("fingerprint_authentication"))
    }

    @Test
    fun aClosedSenderSaysHelloAgainWhenInitializedAgain() {
        val settings = Controllers.get().settings
        settings.set(ESetting.FeatureBusinessIntel, true)
        val phone = SipPhoneAndroid()
        BIAnalytics.initializeBIEvent(BriaGraph.application, phone, settings)
        SdkThread.awaitIdle(5000)
        // closeBIEvent posts CLBYE before the sender is initialized again.
        BIAnalytics.get().closeBIEvent()
        BIAnalytics.initializeBIEvent(BriaGraph.application, phone, settings)
        // The hello and opt-in events are posted from the server-info callback, after this test's last SDK call.
        val posted = { CpBIEventsApi.get(phone).postedEvents.map { it.header.type } }
        // Polls instead of awaitIdle, and stops once five events are seen.
        waitFor { posted().size >= 5 }

        assertEquals(listOf("CLHEL", "BIOPT", "CLBYE", "CLHEL", "BIOPT"), posted())
    }
}
