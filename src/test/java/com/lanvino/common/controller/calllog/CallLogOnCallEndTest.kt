/*
 * Checks the call log entries written when calls end. Each test has an in-process SIP line with
 * two registered accounts, alice on the app's phone controller and bob driven from the test. Calls
 * are placed, answered or ended, and the helper threads are settled between steps. entries polls
 * the log, because the entry is written some time after the call ends.
 */
package com.lanvino.common.controller.calllog

import com.counterpath.sdk.SipAccount
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.voip.registerAliceAndBob
import com.lanvino.voip.settleThreads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallLogOnCallEndTest {

    /** the far side: a second account on the in-process line */
    private lateinit var bob: SipAccount
    /**
     * Getters, so each use reads the current controller.
     */
    private val phone get() = Controllers.get().phone
    private val callLog get() = Controllers.get().callLog.api

    @Before
    fun registerBoth() {
        bob = registerAliceAndBob()
        settle()
    }

    /**
     * Two rounds of settling between steps, so events queued by one round can be handled in the
     * next.
     */
    private fun settle() = settleThreads(rounds = 2)

    /** the log once it holds that many entries, newest first */
    private fun entries(count: Int): List<CallLogEntity> {
        // Waits up to 5 seconds, then returns the log as it stands; a short list then fails the
        // test's single() or destructuring.
        val end = System.currentTimeMillis() + 5000
        while (callLog.all.blockingFirst().size < count && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            settle()
        }
        return callLog.all.blockingFirst()
    }

    @Test
    fun missedCallFromTheSecondPartyIsLoggedAsMissed() {
        bob.call("alice")
        settle()
        // Bob hangs up before alice answers, so the call counts as missed on alice's side.
        bob.calls.single().end()
        val missed = entries(1).single()
        assertEquals(CallType.MISSED, missed.callType)
        assertEquals("bob", missed.number)
        assertEquals("Bob", missed.fromDisplay)
        assertEquals("example.com", missed.fromDomain)
        // The entry is logged against account 1 with zero seconds, and counts as one unread missed
        // call.
        assertEquals(1, missed.accountId)
        assertEquals(0, missed.duration)
        assertEquals(1, callLog.getCountOfUnreadMissedCalls().blockingFirst())

        callLog.markAllRead().blockingGet()
        assertEquals(0, callLog.getCountOfUnreadMissedCalls().blockingFirst())
    }

    @Test
    fun answeredCallsAreLoggedWithTheirDirectionAndSeconds() {
        bob.call("alice")
        settle()
        phone.callsApi.answer()
        settle()
        // Slightly over one second of talk, so the incoming entry logs 1 whole second.
        Thread.sleep(1100)
        bob.calls.single().end()
        // Then alice calls bob and hangs up, giving a second, newer entry.
        assertTrue(phone.call("bob", "alice", "", CallData.ECallType.Generic))
        settle()
        phone.hangUp(phone.callsApi.activeCall!!.callId)
        // Newest first, so the outgoing call comes before the earlier incoming one.
        val (outgoing, incoming) = entries(2)
        assertEquals(CallType.INCOMING, incoming.callType)
        assertEquals(1, incoming.duration)
        assertEquals(CallType.OUTGOING, outgoing.callType)
        assertEquals("bob", outgoing.number)
        assertEquals(0, callLog.getCountOfUnreadMissedCalls().blockingFirst())
    }

    @Test
    fun callThatTheLineRefusesAtOnceIsLoggedAsOutgoing() {
        // No account named carol is registered on the line, yet the refused call is still logged
        // as outgoing. Its number is logged without the domain.
        assertTrue(phone.call("carol@example.com", "alice", "", CallData.ECallType.Generic))
        val refused = entries(1).single()
        assertEquals(CallType.OUTGOING, refused.callType)
        assertEquals("carol", refused.number)
    }
}
