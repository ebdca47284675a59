/*
 * Tests the conversation screen between two app accounts, Ann and Bob, both on the in-process
 * server. A message sent from Ann's screen is therefore stored in Bob's conversation in the same
 * IM data. Each test builds a fresh MainActivity and navigates to the conversation with a
 * BUDDY_IDS bundle. It types into the compose field and taps send, then polls the visible rows
 * with waitFor, because rows bind asynchronously. Bob's replies go straight through chatApi on his
 * stored conversation, and the assertions check both the rows on screen and imData.
 */
package com.lanvino.voip.ui.main.im

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.counterpath.sdk.XmppServer
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.activities.Coordinator
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.lanvino.voip.ShadowWorkerFilter
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.settleThreads
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.misc.EScreenList
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Ann's conversation screen with Bob, who is the app's second XMPP account. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWorkerFilter::class])
class ConvScreenTest {
    /**
     * Getters, so every access goes through Controllers.get() again.
     */
    private val imData get() = Controllers.get().im.imData
    private val chatApi get() = Controllers.get().im.chatApi

    @Before
    fun logInAnnAndBob() {
        XmppServer.get().reset()
        XmppServer.get().addUser("ann@example.com", "a")
        XmppServer.get().addUser("bob@example.com", "b")
        addEnabledAccount(1, EAccountType.Xmpp, "ann", "a", nickname = "ann")
        addEnabledAccount(2, EAccountType.Xmpp, "bob", "b", nickname = "bob")
        settle()
    }

    /** Lets the SDK, IM, provider and light-work threads and the main thread finish. */
    private fun settle() = settleThreads(rounds = 6, mainLooperIdles = 40)

    /** Idles the main thread until the screen shows what is expected, for at most five seconds. */
    private fun <T> waitFor(expected: T, actual: () -> T) {
        val deadline = System.currentTimeMillis() + 5000
        // The loop ends on a match or after five seconds, and the final assertEquals reports any
        // remaining mismatch.
        while (actual() != expected && System.currentTimeMillis() < deadline) {
            // Idling runs the UI work posted to the main thread; the short sleep gives the
            // background threads time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(expected, actual())
    }

    /**
     * Ann's own JID comes first, then the buddy's.
     */
    private val annToBob = "XMPP|ann@example.com|bob@example.com"

    private fun open(bundle: Bundle): MainActivity {
        // Every call builds a new activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Coordinator(activity, null, null).flow(bundle).goTo(EScreenList.CONVERSATION)
        settle()
        return activity
    }

    private fun openWithBob() = open(Bundle().apply { putStringArrayList("BUDDY_IDS", arrayListOf(annToBob)) })

    private fun MainActivity.messages(id: Int = R.id.conversation_screen_recycler_view): List<String> {
        val list = findViewById<RecyclerView>(id)!!
        // On a row whose own id is message_item_text, findViewById returns the row itself, so the
        // parent check keeps only text views nested inside a row.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.message_item_text) }
            .filter { it.parent !== list }.map { it.text.toString() }
    }

    private fun MainActivity.send(text: String) {
        findViewById<EditText>(R.id.compose_message_text)!!.setText(text)
        findViewById<android.view.View>(R.id.compose_message_send_message)!!.performClick()
        settle()
    }

    /**
     * The same key with the owner swapped; it stays null until a message reaches Bob.
     */
    private fun bobsConversation(): ImConversationData? = imData.getConversationByParticipants("XMPP|bob@example.com|ann@example.com")

    private fun bobReplies(text: String) {
        // Sends as Bob through the app's chat API; the server then delivers the reply to Ann.
        chatApi.sendMessage(bobsConversation()!!, text)
        settle()
    }

    @Test
    fun typedMessageShowsAndArrivesAtTheBuddyAndAnEmptyOneIsNotSent() {
        val activity = openWithBob()
        activity.send("   ")
        // Whitespace-only text must not create Bob's conversation, which shows that nothing was
        // sent.
        assertNull(bobsConversation())

        activity.send("hello Bob")
        waitFor(listOf("hello Bob")) { activity.messages() }
        // The compose field is cleared after a send.
        assertEquals("", activity.findViewById<EditText>(R.id.compose_message_text)!!.text.toString())
        assertEquals(listOf("hello Bob"), imData.getAllMessagesForConversation(bobsConversation()!!.id).map { it.message })
    }

    @Test
    fun replyShowsAndIsMarkedReadWhileVisible() {
        val activity = openWithBob()
        activity.send("lunch?")
        bobReplies("yes, at noon")

        waitFor(listOf("lunch?", "yes, at noon")) { activity.messages() }
        // Looks up Ann's conversation by the serialized key of a set holding Bob as the buddy of
        // Ann's account.
        val annsConversation = imData.getConversationByParticipants(ParticipantsSet().apply {
            add(Participant("bob@example.com", Participant.EParticipantType.XMPP, "ann@example.com"))
        }.serializedParticipantKeys)
        // No unread messages, because the reply arrived while the conversation was on screen.
        assertEquals(0, imData.getNumberOfUnreadMessagesForConversation(annsConversation.id))
    }

    @Test
    fun twoSelectedMessagesAreDeleted() {
        val activity = openWithBob()
        listOf("one", "two", "three").forEach { activity.send(it) }
        waitFor(listOf("one", "two", "three")) { activity.messages() }
        val list = activity.findViewById<RecyclerView>(R.id.conversation_screen_recycler_view)!!
        // Keeps only rows that show a time, which leaves out rows without one, such as dividers.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
            .filter { it.findViewById<TextView>(R.id.message_item_time) != null }
        // The long click starts selection with "one", and the click on "three" adds it, so the
        // counter should read "2".
        rows[0].performLongClick()
        rows[2].performClick()
        waitFor("2") { activity.findViewById<TextView>(R.id.conversation_screen_msel_number)!!.text.toString() }

        // Deleting needs the confirmation dialog's positive button, after which only "two"
        // remains.
        activity.findViewById<android.view.View>(R.id.conversation_screen_msel_del)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(listOf("two")) { activity.messages() }
    }

    @Test
    fun searchShowsTheHit() {
        val activity = openWithBob()
        activity.send("lunch at noon?")
        activity.send("or dinner")
        waitFor(listOf("lunch at noon?", "or dinner")) { activity.messages() }
        val search = activity.findViewById<CustomSearchView>(R.id.conversation_screen_search_view)!!
        search.open(true)
        (search.getChildAt(0) as EditText).setText("dinner")
        // Search hits appear in a separate filterable list, not in the main one.
        waitFor(listOf("or dinner")) { activity.messages(R.id.conversation_screen_filterable_recycler_view) }
    }

    @Test
    fun linkInAMessageShowsThePagePreview() {
        val page = "<html><head><title>Robins</title></head><body><p>A robin is a small bird.</p></body></html>".toByteArray()
        // Port 0 lets the system choose a free loopback port; the page's title is the expected
        // preview title.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/robins") { exchange ->
            exchange.sendResponseHeaders(200, page.size.toLong())
            // use closes the response body, which ends the exchange.
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        try {
            val activity = openWithBob()
            activity.send("see http://127.0.0.1:${server.address.port}/robins")
            // The preview view is missing until the page loads; ?. turns that into null, so
            // polling continues.
            waitFor("Robins") { activity.findViewById<TextView>(R.id.message_item_article_title)?.text?.toString() }
        } finally {
            // Stops the server even when the assertion fails, without a grace delay.
            server.stop(0)
        }
    }
}
