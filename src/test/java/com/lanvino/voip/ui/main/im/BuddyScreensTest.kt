/*
 * Robolectric tests that drive MainActivity through the buddy screens against an in-process XMPP
 * server, checking both the text on screen and what other sessions observe. Before each test the
 * server is reset and gets three users, with Alice and Carol in each other's rosters. Carol and
 * Erin get SDK sessions of their own, whose roster handlers record presence and subscription
 * events into seen. Alice is added as the app's account before the activity is built. Each
 * navigation or menu action is followed by settle(), so assertions only run after the background
 * threads and the main thread have finished their work.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiRoster
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.pb.Xmpp
import com.counterpath.sdk.pb.Xmpproster.XmppPresenceStatus
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.activities.Coordinator
import com.lanvino.voip.R
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.settleThreads
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.misc.EScreenList
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Alice uses the app; Carol, in her roster (and she in Carol's), and Erin, a stranger, are logged in on the service. */
@RunWith(RobolectricTestRunner::class)
class BuddyScreensTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * A thread-safe list, because the roster handlers append to it from whichever thread the SDK
     * calls them on while the test reads it; entries look like "carol sees <jid> <status>" or
     * "erin asked by <jid>".
     */
    private val seen = CopyOnWriteArrayList<String>()

    @Before
    fun logIn() {
        // XmppServer.get() is a shared instance, so users and roster items from an earlier test
        // must be cleared first.
        XmppServer.get().reset()
        listOf("alice", "carol", "erin").forEach { XmppServer.get().addUser("$it@example.com", it) }
        // Roster items go both ways; this is where the name "Carol" on the buddy screen comes
        // from, and it is why Carol receives Alice's presence.
        XmppServer.get().addRosterItem("alice@example.com", "carol@example.com", "Carol")
        XmppServer.get().addRosterItem("carol@example.com", "alice@example.com", "Alice")
        // Only Carol and Erin get sessions here; Alice's session belongs to the app's account.
        for (user in listOf("carol", "erin")) {
            val account = XmppAccount.create(Xmpp.XmppAccountSettings(user, "example.com", user))
            XmppApiRoster.get(account).addHandler(object : XmppRosterHandler {
                override fun onPresence(account: XmppAccount, event: XmppRosterEvents.XmppPresenceEvent) {
                    seen.add("$user sees ${event.jid} ${event.status}")
                }

                override fun onSubscriptionRequest(account: XmppAccount, event: XmppRosterEvents.XmppSubscriptionRequestEvent) {
                    seen.add("$user asked by ${event.jid}")
                }
            })
            account.enable()
            // Carol publishes Away before Alice logs in, so the buddy screens later show her as
            // "Away".
            if (user == "carol") XmppApiRoster.get(account).publishPresence(XmppPresenceStatus.Away, "")
        }
        // Alice becomes the app's account before the activity is built.
        addEnabledAccount(1, EAccountType.Xmpp, "alice", "alice")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    private fun settle() = settleThreads(rounds = 6, mainLooperIdles = 40)

    /**
     * The !! fails the test when the current screen has no view with this id.
     */
    private fun <V : View> view(id: Int): V = activity.findViewById<V>(id)!!

    private fun open(screen: EScreenList, bundle: Bundle) {
        // Navigates the running activity to the screen and passes the bundle along with it.
        Coordinator(activity, null, null).flow(bundle).goTo(screen)
        settle()
    }

    /**
     * Buddy ids have the form "XMPP|<own JID>|<buddy JID>".
     */
    private fun openWith(user: String) =
        open(EScreenList.CONVERSATION, Bundle().apply { putStringArrayList("BUDDY_IDS", arrayListOf("XMPP|alice@example.com|$user@example.com")) })

    private fun menuAction(id: Int) {
        // Fires the toolbar item as if it had been chosen from the menu.
        activity.toolbar.menu.performIdentifierAction(id, 0)
        settle()
    }

    private fun assertShowsCarolAway() {
        assertEquals("Carol", view<TextView>(R.id.buddy_display_name).text.toString())
        assertEquals("carol@example.com", view<TextView>(R.id.buddy_display_jid).text.toString())
        assertEquals("Away", view<TextView>(R.id.buddy_display_presence).text.toString())
    }

    @Test
    fun addingAStrangerFromTheConversationAsksHerAndAnAddressWithoutDomainFails() {
        openWith("erin")
        menuAction(R.id.mi_chat_add_buddy)
        // The add-buddy form starts out filled with the JID of the conversation's buddy.
        assertEquals("erin@example.com", view<EditText>(R.id.xmpp_buddy_add_jid).text.toString())

        // A bare name with no domain has to fail the save with the failure toast, and no request
        // may go out.
        view<EditText>(R.id.xmpp_buddy_add_jid).setText("erin")
        menuAction(R.id.mi_edit_save)
        assertEquals(activity.getString(R.string.tAddXMPPBuddyFailure), ShadowToast.getTextOfLatestToast())

        view<EditText>(R.id.xmpp_buddy_add_jid).setText("erin@example.com")
        view<EditText>(R.id.xmpp_buddy_add_first_name).setText("Erin")
        menuAction(R.id.mi_edit_save)
        // Exactly one "asked" entry: the failed save sent nothing, and the valid save sent one
        // request to Erin.
        assertEquals(listOf("erin asked by alice@example.com"), seen.filter { it.contains("asked") })
    }

    @Test
    fun tappingAMentionShowsTheBuddyAndMessageOpensHerConversation() {
        Controllers.get().im.chatApi.chatRoomApi.createRoom(ChatRoom(name = "Lobby", accountId = "alice@example.com", isUserOwner = true, publicRoom = true))
        settle()
        // Reads the repository on the IM executor; single() requires the room created above to be
        // the only one.
        val lobby = Controllers.get().im.imExecutorService.submit<ChatRoom> {
            Controllers.get().im.imData.chatRoomRepo.getAllChatRooms().blockingGet().single()
        }.get()
        open(EScreenList.CONVERSATION, Bundle().apply { putLong("CHAT_ROOM", lobby.id) })
        // The "@Carol" mention is meant to render as a Spanned text with a clickable span.
        view<EditText>(R.id.compose_message_text).setText("@Carol hi")
        view<View>(R.id.compose_message_send_message).performClick()
        val list = view<RecyclerView>(R.id.conversation_screen_recycler_view)
        fun mention() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.message_item_text) }
            .firstOrNull { it.text is Spanned }
        // Allows up to 20 extra settle rounds for the message row to appear with its span; the !!
        // below fails if it never does.
        repeat(20) { if (mention() == null) settle() }
        val text = mention()!!
        (text.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(text) }
        settle()
        assertShowsCarolAway()

        // The message button opens a one-to-one conversation, and its header shows Carol's roster
        // name.
        view<View>(R.id.buddy_display_message).performClick()
        settle()
        assertEquals("Carol", view<TextView>(R.id.conversation_screen_tvContactName).text.toString())
    }

    @Test
    fun viewFromTheConversationShowsTheBuddy() {
        openWith("carol")
        menuAction(R.id.mi_chat_view_buddy)
        // The view action starts an activity by intent, which Robolectric does not launch, so the
        // test takes that intent from the shadow application and delivers it to the running
        // activity.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        settle()
        assertShowsCarolAway()
    }

    @Test
    fun choosingAwayChangesTheToolbarIconAndCarolSeesAliceAway() {
        val toolbar = activity.toolbar
        // The presence icon is found by its content description; single() requires exactly one
        // match in the toolbar.
        val icon = ArrayList<View>().also {
            toolbar.findViewsWithText(it, activity.getString(R.string.tChangeYourPresenceStatus), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        }
        icon.single().performClick()
        settle()
        // The presence choices are TextViews in this layout, and the test picks the "Away" row by
        // its text.
        val list = view<LinearLayout>(R.id.presence_change_list)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.single { it.text == "Away" }.performClick()
        settle()

        // createdFromResId identifies the drawable resource the navigation icon was built from.
        assertEquals(R.drawable.ic_presence_away, shadowOf(toolbar.navigationIcon).createdFromResId)
        // Uses the last matching entry, since Carol can also have seen Alice's earlier presence
        // updates.
        assertEquals("carol sees alice@example.com Away", seen.last { it.startsWith("carol sees alice") })
    }
}
