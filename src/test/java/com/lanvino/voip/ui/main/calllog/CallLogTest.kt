package com.lanvino.voip.ui.main.calllog

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.counterpath.sdk.SdkThread
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipServer
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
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

@RunWith(RobolectricTestRunner::class)
class CallLogTest {

    /** the far side: a second account on the in-process line */
    private val bob = SipAccount.create("bob", "example.com", "pw", "Bob")
    private val phone get() = Controllers.get().phone
    private val callLog get() = Controllers.get().callLog.api

    @Before
    fun registerBoth() {
        SipServer.get().reset()
        SipServer.get().addUser("alice@example.com", "pw")
        SipServer.get().addUser("bob@example.com", "pw")
        Controllers.get().accounts.changeAccount(Account(1, EAccountType.Sip).apply {
            set(EAccountSetting.Nickname, "alice")
            set(EAccountSetting.UserName, "alice")
            set(EAccountSetting.Domain, "example.com")
            set(EAccountSetting.Password, "pw")
            setEnabled(true)
        }, true)
        bob.enable()
        settle()
    }

    private fun settle() {
        repeat(2) {
            SdkThread.awaitIdle(5000)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** runs the main looper until the condition holds, as the log is written and read off it */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            settle()
        }
        assertTrue(condition())
    }

    /** alice calls bob, who answers; then alice hangs up; then bob calls alice, who does not answer */
    private fun callBobThenMissBobsCall() {
        assertTrue(phone.call("bob", "alice", "", CallData.ECallType.Generic))
        settle()
        bob.calls.single().answer()
        settle()
        phone.hangUp(phone.callsApi.activeCall!!.callId)
        settle()
        val fromBob = bob.call("alice")
        settle()
        fromBob.end()
        waitFor { callLog.all.blockingFirst().size == 2 }
    }

    private fun openCallLog(): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setAction("NOTIFICATION_VOIP_MISSED_CALL")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private val MainActivity.rows: RecyclerView get() = findViewById<RecyclerView>(R.id.calllog_list_screen_recycler_view)!!

    private fun RecyclerView.texts(position: Int): List<String> {
        val texts = mutableListOf<String>()
        fun collect(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(findViewHolderForAdapterPosition(position)!!.itemView)
        return texts
    }

    @Test
    fun missedCallIsLoggedNotifiedAndGroupedWithTheEarlierCall() {
        callBobThenMissBobsCall()
        val entries = callLog.all.blockingFirst()
        assertEquals(listOf(CallType.MISSED, CallType.OUTGOING), entries.map { it.callType })
        assertEquals(listOf("bob", "bob"), entries.map { it.number })
        assertEquals(1, callLog.getCountOfUnreadMissedCalls().blockingFirst())

        val activity = openCallLog()
        waitFor { activity.rows.adapter!!.itemCount == 1 }
        assertTrue(activity.rows.texts(0).contains("Bob"))

        // expanding the group shows both calls under it
        activity.rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { activity.rows.adapter!!.itemCount == 3 }
        settle()
        assertEquals("Missed call", activity.rows.texts(1)[0])
        assertEquals("Outgoing call", activity.rows.texts(2)[0])
    }

    @Test
    fun deleteAllEmptiesTheList() {
        callBobThenMissBobsCall()
        val activity = openCallLog()
        waitFor { activity.rows.adapter!!.itemCount == 1 }
        activity.toolbar.menu.performIdentifierAction(R.id.call_log_list_menu_delete_all, 0)
        waitFor { activity.rows.adapter!!.itemCount == 0 }
        assertTrue(callLog.all.blockingFirst().isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.calllog_list_screen_empty_view)!!.visibility)
    }
}
