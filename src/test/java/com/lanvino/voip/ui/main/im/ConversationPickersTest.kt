/*
 * Tests the pickers reachable from the conversation list and the conversation screen: the buddy
 * picker for new conversations and for forwarding, canned responses, and the gallery and document
 * pickers for sending files. Setup gives Ann a roster of Bob and Carol and makes Ann and Bob app
 * accounts. Carol has her own SDK session, whose chat handler records the plain text of each
 * message she receives in carolGot. Pickers are dialogs, reached as the latest dialog, and tap()
 * settles after every click. Delivery to Carol is checked through carolGot, and delivery to Bob
 * through imData, since Bob is an app account.
 */
package com.lanvino.voip.ui.main.im

import android.app.Dialog
import android.os.Bundle
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppChat
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.pb.Xmpp
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents
import com.lanvino.common.controller.im.refactoring.db.entities.isWaitingForUserPrompt
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.activities.Coordinator
import com.lanvino.voip.R
import com.lanvino.voip.ShadowWorkerFilter
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.settleThreads
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.misc.EScreenList
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Ann picks from her roster (Bob, Carol) and her device's files; Bob is the app's second XMPP account, Carol a session of her own. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWorkerFilter::class])
class ConversationPickersTest {
    private val imData get() = Controllers.get().im.imData
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Plain text of each message Carol's session receives, in arrival order.
     */
    private val carolGot = mutableListOf<String>()

    @Before
    fun logIn() {
        XmppServer.get().reset()
        for ((user, name) in listOf("ann" to "Ann", "bob" to "Bob", "carol" to "Carol")) {
            XmppServer.get().addUser("$user@example.com", user)
            // Only Ann gets roster items; these names are the row texts in the picker.
            if (user != "ann") XmppServer.get().addRosterItem("ann@example.com", "$user@example.com", name)
        }
        addEnabledAccount(1, EAccountType.Xmpp, "ann", "ann", nickname = "ann")
        addEnabledAccount(2, EAccountType.Xmpp, "bob", "bob", nickname = "bob")
        // Carol is not an app account, so her session is created directly with the SDK.
        XmppAccount.create(Xmpp.XmppAccountSettings("carol", "example.com", "carol")).also {
            XmppApiChat.get(it).addHandler(object : XmppChatHandler {
                override fun onNewMessage(chat: XmppChat, event: XmppChatEvents.NewMessageEvent) {
                    carolGot.add(event.plain)
                }
            })
            it.enable()
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    private fun settle() = settleThreads(rounds = 6, mainLooperIdles = 40)

    private fun <V : View> view(id: Int): V = activity.findViewById<V>(id)!!

    private fun tap(v: View) {
        v.performClick()
        settle()
    }

    /**
     * The most recently shown dialog, which is the picker currently open.
     */
    private fun picker(): Dialog = ShadowDialog.getLatestDialog()

    /** Checks the picker's rows of these buddies and taps Done. */
    private fun pickBuddies(vararg names: String) {
        val list = picker().findViewById<RecyclerView>(R.id.chat_room_members_picker_list)!!
        for (name in names) {
            // single() fails unless exactly one visible row shows this name.
            tap((0 until list.childCount).map { list.getChildAt(it) as TextView }.single { it.text == name })
        }
        tap(picker().findViewById(R.id.chat_room_members_picker_done)!!)
    }

    /**
     * Bob's conversations are the ones whose keys start with his own account, "XMPP|bob@".
     */
    private fun bobHas(text: String) = imData.allConversations.filter { it.participants.startsWith("XMPP|bob@") }
        .any { c -> imData.getAllMessagesForConversation(c.id).any { it.message == text } }

    private fun send(text: String) {
        view<EditText>(R.id.compose_message_text).setText(text)
        tap(view(R.id.compose_message_send_message))
    }

    private fun openWithBob() {
        Coordinator(activity, null, null).flow(Bundle().apply {
            putStringArrayList("BUDDY_IDS", arrayListOf("XMPP|ann@example.com|bob@example.com"))
        }).goTo(EScreenList.CONVERSATION)
        settle()
    }

    @Test
    fun newConversationWithTwoPickedBuddiesReachesBoth() {
        tap(view(R.id.conversation_list_new_fab))
        // Picking two buddies starts a conversation that has to reach both.
        pickBuddies("Bob", "Carol")
        send("hi both")
        assertTrue(bobHas("hi both"))
        assertEquals(listOf("hi both"), carolGot)
    }

    @Test
    fun newConversationWithOnePickedBuddyIsOneToOne() {
        tap(view(R.id.conversation_list_new_fab))
        pickBuddies("Carol")
        send("hi Carol")
        assertEquals(listOf("hi Carol"), carolGot)
        // With a single buddy picked, the conversation is a plain XMPP one-to-one conversation.
        assertEquals(ImConversationData.TYPE_XMPP, imData.allConversations.single { it.participants.contains("carol@") }.type)
    }

    @Test
    fun forwardedMessageReachesThePickedBuddy() {
        openWithBob()
        send("lunch?")
        // The only row with a time is the message just sent; a long press selects it, and forward
        // opens the buddy picker.
        val list = view<RecyclerView>(R.id.conversation_screen_recycler_view)
        (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<View>(R.id.message_item_time) != null }.performLongClick()
        tap(view(R.id.conversation_screen_msel_forward))
        pickBuddies("Carol")
        assertEquals(listOf("lunch?"), carolGot)
    }

    @Test
    fun cannedResponseLandsInTheComposeField() {
        openWithBob()
        send("hi")
        activity.toolbar.menu.performIdentifierAction(R.id.mi_chat_canned, 0)
        settle()
        // The first item in the canned list.
        tap(picker().findViewById<LinearLayout>(R.id.picker_list_screen_items)!!.getChildAt(0))
        assertEquals("I will call you back.", view<EditText>(R.id.compose_message_text).text.toString())
    }

    @Test
    fun pickedPictureAndDocumentAreReceivedByTheBuddy() {
        // One file each in the public pictures and documents folders gives each picker one item;
        // their contents are compared after the transfer.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }, "robin.png").writeText("png")
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() }, "notes.txt").writeText("notes")
        openWithBob()
        send("files follow")
        // The file button shows the image and document options.
        tap(view(R.id.compose_message_send_file))
        tap(view(R.id.compose_message_send_image))
        tap(picker().findViewById<LinearLayout>(R.id.gallery_screen_items)!!.getChildAt(0))
        tap(picker().findViewById(R.id.gallery_screen_send)!!)
        tap(view(R.id.compose_message_send_doc))
        tap(picker().findViewById<LinearLayout>(R.id.picker_list_screen_items)!!.getChildAt(0))

        val bobs = imData.getConversationByParticipants("XMPP|bob@example.com|ann@example.com")
        // On Bob's side each file arrives as an offer awaiting a prompt; accepting it stores the
        // file, whose path is then read back.
        val offers = imData.getAllMessagesForConversation(bobs.id).filter { isWaitingForUserPrompt(it) }
        offers.forEach { Controllers.get().im.chatApi.acceptMessage(it) }
        settle()
        // The picture comes first, then the document, in the order they were sent.
        assertEquals(listOf("png", "notes"), offers.map { File(imData.getMessageById(it.id).filePath).readText() })
    }

    /** On a tablet the toolbar's new-conversation item opens the picker, also after a pause right after a press. */
    @Test
    @Config(qualifiers = "sw600dp")
    fun newConversationItemWorksAfterAPause() {
        activity.toolbar.menu.performIdentifierAction(R.id.conversation_list_new, 0)
        val first = picker()
        // A pause and resume happen while the first picker is still open.
        controller.pause().resume()
        first.onBackPressed()
        settle()
        activity.toolbar.menu.performIdentifierAction(R.id.conversation_list_new, 0)
        // The second press has to produce a new picker that is showing.
        assertTrue(picker() !== first && picker().isShowing)
    }

    @Test
    fun backFromAPickerSendsNothing() {
        tap(view(R.id.conversation_list_new_fab))
        val list = picker().findViewById<RecyclerView>(R.id.chat_room_members_picker_list)!!
        // Checks the first row and then backs out; afterwards there must be no compose field and
        // no stored conversation.
        tap(list.getChildAt(0))
        picker().onBackPressed()
        settle()
        assertNull(activity.findViewById(R.id.compose_message_text))
        assertTrue(imData.allConversations.isEmpty())
    }
}
