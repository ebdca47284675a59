/*
 * Tests the call log list screen over a log of two calls with Bob. In the first, Alice calls Bob,
 * he answers and she hangs up. In the second, Bob calls Alice and ends the call before she
 * answers, and the log shows it as missed. The two calls form one group row for Bob, which expands
 * into a row per call, the missed call first. The tests cover opening from the missed-call
 * notification, deleting all calls or one group, refilling after deletion, calling back from the
 * row menu, and the tablet layout. Each check on the list goes through waitFor.
 */
package com.lanvino.voip.ui.main.calllog

import android.app.NotificationManager
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.android.internal.view.menu.ContextMenuBuilder
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipCall
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R
import com.lanvino.voip.registerAliceAndBob
import com.lanvino.voip.service.BriaVoipService
import com.lanvino.voip.settleThreads
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CallLogListTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /** the far side: a second account on the in-process line */
    private lateinit var bob: SipAccount
    private val phone get() = Controllers.get().phone
    /**
     * A getter on the call log API; all emits lists of entries, and blockingFirst takes the first
     * one.
     */
    private val callLog get() = Controllers.get().callLog.api

    /** alice calls bob, who answers, and hangs up; then bob calls alice, who does not answer */
    @Before
    fun callBobThenMissBobsCall() {
        bob = registerAliceAndBob()
        settle()
        assertTrue(phone.call("bob", "alice", "", CallData.ECallType.Generic))
        settle()
        bob.calls.single().answer()
        settle()
        phone.hangUp(phone.callsApi.activeCall!!.callId)
        settle()
        bob.call("alice")
        settle()
        bob.calls.single().end()
        // Bob ending his ringing call gives the missed call; setup waits for both entries before
        // any test runs.
        waitFor { callLog.all.blockingFirst().size == 2 }
    }

    private fun settle() = settleThreads(rounds = 2)

    /**
     * This action opens MainActivity on the call log list.
     */
    private fun missedCallIntent() = Intent(app, MainActivity::class.java).setAction(GlobalConstants.INTENT_NOTIFICATION_MISSED_CALL)

    private fun openCallLog(): MainActivity = Robolectric.buildActivity(MainActivity::class.java, missedCallIntent()).setup().get()

    private val View.rows: RecyclerView get() = findViewById(R.id.calllog_list_screen_recycler_view)!!

    /**
     * Throws if the holder at that position is not laid out yet, so callers wait for it first.
     */
    private fun RecyclerView.text(position: Int, id: Int): String =
            findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun missedCallNotificationOpensTheListWithTheCallsGrouped() {
        // Builds the service the app asked to start and sends it one start command; the
        // missed-call notification is then looked up with the type's ordinal as its id.
        val service = Robolectric.buildService(BriaVoipService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.getNotification(ENotificationType.MissedCall.ordinal) != null }
        // savedIntent is the intent inside the notification's pending intent, so starting an
        // activity with it acts like a tap.
        val tapped = shadowOf(notifications.getNotification(ENotificationType.MissedCall.ordinal).contentIntent).savedIntent
        val list = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get().window.decorView
        // Both calls fall into one group row.
        waitFor { list.rows.adapter!!.itemCount == 1 }
        assertEquals("Bob", list.rows.text(0, R.id.calllog_list_item_group_display_name))

        // expanding the group shows both calls under it
        list.rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Clicking the group expands it, adding rows 1 and 2 for the missed call and then the
        // outgoing one.
        waitFor { list.rows.findViewHolderForAdapterPosition(2) != null }
        assertEquals("Missed call", list.rows.text(1, R.id.calllog_list_item_content_call_info))
        assertEquals("Outgoing call", list.rows.text(2, R.id.calllog_list_item_content_call_info))
        service.destroy()
    }

    @Test
    fun deleteAllEmptiesTheList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The missed-call intent reaches an activity that is already running through newIntent,
        // rather than at creation.
        activity.newIntent(missedCallIntent())
        val list = activity.get().window.decorView
        waitFor { list.rows.adapter?.itemCount == 1 }
        // After Delete all, the adapter empties, the log API holds nothing and the empty view is
        // shown.
        activity.get().toolbar.menu.performIdentifierAction(R.id.call_log_list_menu_delete_all, 0)
        waitFor { list.rows.adapter!!.itemCount == 0 }
        assertTrue(callLog.all.blockingFirst().isEmpty())
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.calllog_list_screen_empty_view)!!.visibility)
    }

    @Test
    fun aGroupExpandsAfterTheExpandedListWasEmptied() {
        val list = openCallLog().window.decorView
        waitFor { list.rows.adapter?.itemCount == 1 }
        list.rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Expanded, the list has three rows: the group header and its two calls.
        waitFor { list.rows.adapter!!.itemCount == 3 }
        // Emptying the log while the group is expanded drops the list to no rows.
        callLog.deleteAll().blockingAwait()
        waitFor { list.rows.adapter!!.itemCount == 0 }
        bob.call("alice")
        settle()
        bob.calls.single().end()
        waitFor { list.rows.adapter!!.itemCount == 1 }
        list.rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // A fresh missed call gives a new group that must expand again, to its header and one
        // call.
        waitFor { list.rows.adapter!!.itemCount == 2 }
    }

    /** Android builds a row's context menu with no menu info. */
    @Test
    fun rowContextMenuCallsBackAndDeletes() {
        val list = openCallLog().window.decorView
        waitFor { list.rows.adapter?.itemCount == 1 }
        // A fresh menu is built from the current first row for each action.
        fun menu() = ContextMenuBuilder(list.context).also {
            list.rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.calllog_list_item_group_card)!!.createContextMenu(it)
        }
        // Call from the row menu dials Bob again.
        menu().performIdentifierAction(R.id.call_log_list_menu_call, 0)
        waitFor { bob.calls.any { it.state == SipCall.State.Incoming } }
        // Delete removes the group, so the list ends empty.
        menu().performIdentifierAction(R.id.call_log_list_menu_delete, 0)
        waitFor { list.rows.adapter!!.itemCount == 0 }
    }

    /** On a tablet the list shows the selected group's details beside it, the first group at first. */
    @Test
    @Config(qualifiers = "sw600dp")
    fun detailsShowTheGroup() {
        // With sw600dp the details open in a dialog whose window holds a second list: the group
        // header at 0 and its two calls at 1 and 2.
        openCallLog()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val details = ShadowDialog.getLatestDialog().window!!.decorView
        waitFor { details.rows.findViewHolderForAdapterPosition(2) != null }
        assertEquals("Bob", details.rows.text(0, R.id.calllog_list_item_group_display_name))
        assertEquals("Missed call", details.rows.text(1, R.id.calllog_list_item_content_call_info))
        assertEquals("Outgoing call", details.rows.text(2, R.id.calllog_list_item_content_call_info))
    }
}
