/*
 * Drives the call screen against the real phone controller and an in-process SIP line, where Bob's
 * SDK account plays the far side. Each test registers Alice, the app's account, and Bob. Then
 * either Bob calls in or Alice calls Bob. The test opens CallActivity from the intent the phone
 * controller started, clicks its buttons and checks both the screen and Bob's end of the call. A
 * settle follows every action, so the SDK, IM and main threads can pass the work along before any
 * assertion.
 */
package com.lanvino.voip.ui.call

import android.view.View
import android.widget.TextView
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipCall
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R
import com.lanvino.voip.registerAliceAndBob
import com.lanvino.voip.settleThreads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallScreenTest {

    /** the far side: a second account on the in-process line */
    private lateinit var bob: SipAccount
    /**
     * A getter, so Controllers.get() is looked up at each use rather than when the test object is
     * built.
     */
    private val phone get() = Controllers.get().phone

    @Before
    fun registerBoth() {
        bob = registerAliceAndBob()
        settle()
    }

    /**
     * Two rounds, each waiting on the SDK thread and the IM thread and idling the main looper
     * once.
     */
    private fun settle() = settleThreads(rounds = 2)

    /** the call activity the phone controller started for the first call */
    private fun openCallActivity(): CallActivity {
        // Takes the next activity the app started, so it is called once per started call screen;
        // the action check proves this is the active-call intent and not another screen.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(GlobalConstants.INTENT_ACTION_ACTIVE_CALL, intent.action)
        return Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
    }

    private fun CallActivity.view(id: Int): View = findViewById<View>(id)!!

    /** alice calls bob, who answers */
    private fun connectedCallToBob(): CallActivity {
        // Dials bob from the alice account; call returns false when the number is refused.
        assertTrue(phone.call("bob", "alice", "", CallData.ECallType.Generic))
        settle()
        val activity = openCallActivity()
        assertEquals(ECallState.OUTGOING, phone.callsApi.activeCall!!.state)
        // single() fails unless Bob has exactly one call; answering it moves Alice's side from
        // OUTGOING to ACTIVE once settled.
        bob.calls.single().answer()
        settle()
        assertEquals(ECallState.ACTIVE, phone.callsApi.activeCall!!.state)
        return activity
    }

    @Test
    fun incomingCallIsAnsweredOnTheCallScreen() {
        val fromBob = bob.call("alice")
        settle()
        val activity = openCallActivity()
        // While the call rings in, the answer controls are shown and the call timer is hidden;
        // after answering, the two swap.
        assertEquals(View.VISIBLE, activity.view(R.id.call_screen_answer_view).visibility)
        assertEquals(View.GONE, activity.view(R.id.call_screen_timer).visibility)

        activity.view(R.id.answer_view_answer).performClick()
        settle()
        assertEquals(SipCall.State.Connected, fromBob.state)
        assertEquals(ECallState.ACTIVE, phone.callsApi.activeCall!!.state)
        assertEquals(View.GONE, activity.view(R.id.call_screen_answer_view).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.call_screen_timer).visibility)
        // The name comes from Bob's account, which registerAliceAndBob creates with the display
        // name Bob.
        assertEquals("Bob", (activity.view(R.id.call_screen_display_name) as TextView).text.toString())

        // the far side hangs up
        fromBob.end()
        // Bob ending the call empties Alice's call list and finishes the call screen, with no
        // click on Alice's side.
        settle()
        assertTrue(phone.callsApi.calls.isEmpty())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dtmfKeysReachTheFarSide() {
        val activity = connectedCallToBob()
        activity.view(R.id.dtmf_button).performClick()
        settle()
        activity.view(R.id.dtmf5).performClick()
        activity.view(R.id.dtmf_hash).performClick()
        // The digits are sent to Bob, and the name field shows them too: after 5 and # it reads 5#
        // instead of Bob.
        settle()
        assertEquals("5#", bob.calls.single().receivedDtmf)
        assertEquals("5#", (activity.view(R.id.call_screen_display_name) as TextView).text.toString())
    }

    @Test
    fun holdAndHangUp() {
        val activity = connectedCallToBob()
        val toAlice = bob.calls.single()
        activity.view(R.id.button_hold).performClick()
        settle()
        // Bob's side sees the hold as a remote hold, and the hold button stays selected.
        assertTrue(toAlice.isRemoteHold)
        assertTrue(activity.view(R.id.button_hold).isSelected)

        activity.view(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(SipCall.State.Ended, toAlice.state)
        assertEquals(0, phone.callCount)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyNumberIsRefused() {
        // A blank number is refused before any call is placed: lastError holds the
        // incorrect-number text and no call is counted.
        assertFalse(phone.call(" ", "alice", "", CallData.ECallType.Generic))
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tDialNumberIncorrect1), phone.lastError!!.description)
        assertEquals(0, phone.callCount)
    }
}
