/*
 * Robolectric tests that drive the collaboration controller end to end against in-process SIP,
 * VCCS and XMPP servers. Before each test the three servers are reset, alice and bob are
 * provisioned on SIP and XMPP, and alice's SIP and XMPP accounts and bob's XMPP account are
 * enabled in the same app and allowed to log in. The first test starts a hosted conference from an
 * existing chat, checks that it is monitored, live, moderated and announced to bob, and checks
 * that hanging up clears all of it. The second starts a collaboration, builds the call screen from
 * the intent it launched, and checks that the focus layout is read back by the video settings
 * menu.
 */
package com.lanvino.common.controller.collaboration

import android.view.View
import android.widget.CheckBox
import com.counterpath.sdk.SipServer
import com.counterpath.sdk.VccsServer
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.pb.VccsConference.VideoLayout
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.settleThreads
import com.lanvino.voip.ui.call.CallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CollaborationControllerTest {

    /**
     * These getters call Controllers.get() on every access rather than caching it, so each read
     * uses the controller instance current at that moment.
     */
    private val collaboration get() = Controllers.get().collaboration
    private val phone get() = Controllers.get().phone
    private val imData get() = Controllers.get().im.imData

    /** alice has a SIP and an XMPP account; bob, her chat buddy, an XMPP one */
    @Before
    fun logIn() {
        // The servers are shared through get(), so each is reset before the users below are added.
        SipServer.get().reset()
        VccsServer.get().reset()
        XmppServer.get().reset()
        for (user in listOf("alice", "bob")) {
            SipServer.get().addUser("$user@example.com", "pw")
            XmppServer.get().addUser("$user@example.com", "pw")
        }
        // Three distinct account ids share one app: alice holds SIP for the call and XMPP for the
        // chat, and bob's XMPP account is local too, so bob's end of the conversation can be read
        // from the same IM data.
        addEnabledAccount(1, EAccountType.Sip, "alice", "pw", nickname = "alice-Sip")
        addEnabledAccount(2, EAccountType.Xmpp, "alice", "pw", nickname = "alice-Xmpp")
        addEnabledAccount(3, EAccountType.Xmpp, "bob", "pw", nickname = "bob-Xmpp")
        // One settle after all three accounts lets every login finish before a test body runs.
        settle()
    }

    /** Lets the SDK, main and IM threads hand work to each other until all are idle. */
    private fun settle() = settleThreads(rounds = 6)

    /**
     * Builds a one-participant set from the side of `from`: `to` is the remote address and `from`
     * is the owning account. chat("alice","bob") and chat("bob","alice") therefore key the two
     * ends of one conversation.
     */
    private fun chat(from: String, to: String) = ParticipantsSet().apply {
        add(Participant("$to@example.com", Participant.EParticipantType.XMPP, "$from@example.com"))
    }

    @Test
    fun conferenceCallStartedFromAChatIsMonitoredUntilTheCallEnds() {
        // The first message makes alice's conversation exist, which getConversationByParticipants
        // needs below, and it also creates bob's end, which later receives the link.
        Controllers.get().im.chatApi.sendMessage(chat("alice", "bob"), "hi", ImConversationData.TYPE_XMPP, "bob@example.com")
        settle()
        // as the conversation screen's "start a conference with the participants" does
        collaboration.startHostFromChat(imData.getConversationByParticipants(chat("alice", "bob").serializedParticipantKeys))
        settle()

        // The !! makes a missing monitored conference or active call fail here with an exception
        // before any assertion runs.
        val conference = collaboration.monitoredConference!!
        val call = phone.callsApi.activeCall!!
        assertTrue(conference.isHost)
        assertEquals(ECallState.ACTIVE, call.state)
        assertTrue(call.isVccsCall && collaboration.isConferenceCall(call.callId) && collaboration.isConferenceLive())
        assertTrue(ParticipantManager.isCurrentUserModerator())
        val bobsChat = imData.getConversationByParticipants(chat("bob", "alice").serializedParticipantKeys)
        // Starting the host posts the conference link into the chat, so the newest message on
        // bob's end must match the VCCS link.
        assertTrue(collaboration.equalsVccsLink(imData.getLastMessageForConversation(bobsChat.id).message))
        // The room address is the conference code at the conference subdomain. The repository is
        // queried on the IM executor and get() blocks until it answers, so a null means no chat
        // room was made for the conference.
        val room = conference.details!!.conferenceCode + "@conference.example.com"
        assertNotNull(Controllers.get().im.imExecutorService.submit<Any?> { imData.chatRoomRepo.getChatRoomByChatKey(room) }.get())

        // Hanging up must clear the monitoring, the conference-call flag and the moderator role
        // together.
        phone.hangUp(call.callId)
        settle()
        assertNull(collaboration.monitoredConference)
        assertFalse(collaboration.hasConferenceCall())
        assertFalse(ParticipantManager.isCurrentUserModerator())
    }

    /**
     * Finds a view of the expected type by id and fails at once through !! if the layout lacks it.
     */
    private fun <T : View> CallActivity.view(id: Int): T = findViewById<T>(id)!!

    @Test
    fun focusChosenInTheVideoSettingsIsReadBack() {
        // Under Robolectric the launched call screen is only recorded, so the test takes that
        // intent and builds CallActivity from it.
        assertTrue(collaboration.startCollaboration(null))
        settle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.menu_button).visibility)
        // Opens the menu and ticks the focus box. The settle lets the change reach the conference
        // details.
        activity.view<View>(R.id.menu_button).performClick()
        activity.view<CheckBox>(R.id.ck_video_bridge_focus).performClick()
        settle()
        assertEquals(VideoLayout.Focus, collaboration.monitoredConference!!.details!!.videoLayout)

        // After going back and reopening the menu, the boxes must show the stored layout: focus
        // checked and grid unchecked.
        activity.onBackPressed()
        activity.view<View>(R.id.menu_button).performClick()
        assertTrue(activity.view<CheckBox>(R.id.ck_video_bridge_focus).isChecked)
        assertFalse(activity.view<CheckBox>(R.id.ck_video_bridge_grid).isChecked)
    }
}
