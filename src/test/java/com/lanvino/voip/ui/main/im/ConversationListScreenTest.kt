/*
 * Tests the conversation list screen: a row created by incoming XMPP messages, the rooms tab,
 * deletion by long press, and an SMS row resolved to a local contact. Setup resets the server,
 * creates Alice and Bob, and makes only Alice an app account. Bob writes from a separate SDK
 * session, so his messages arrive as incoming ones. Rooms and SMS data are stored directly in
 * imData before the activity is built. Tabs are selected by their FilterType tag, followed by
 * settle() so the list can refill.
 */
package com.lanvino.voip.ui.main.im

import android.content.DialogInterface
import android.Manifest
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.settleThreads
import contacts.ContactsProvider
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.counterpath.sdk.SdkThread
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.pb.Xmpp
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.voip.R
import com.lanvino.voip.ShadowWorkerFilter
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWorkerFilter::class])
class ConversationListScreenTest {

    private val imData get() = Controllers.get().im.imData

    @Before
    fun logInAlice() {
        XmppServer.get().reset()
        XmppServer.get().addUser("alice@example.com", "a")
        XmppServer.get().addUser("bob@example.com", "b")
        addEnabledAccount(1, EAccountType.Xmpp, "alice", "a", nickname = "alice")
        settle()
    }

    /** Lets the SDK thread, the IM thread, the list's filter thread and the main thread finish. */
    private fun settle() = settleThreads(rounds = 4, mainLooperIdles = 50)

    /** Bob, on his own session, writes to Alice. */
    private fun bobWrites(text: String) {
        // Every call builds a new session and a new chat; the first test shows that two such calls
        // still land in one conversation on Alice's side.
        val bob = XmppAccount.create(Xmpp.XmppAccountSettings("bob", "example.com", "b"))
        bob.enable()
        val chat = XmppApiChat.get(bob).createChat()
        chat.addParticipant("alice@example.com")
        chat.start()
        // Waits for the SDK thread to go idle, so the chat has started before the message goes
        // out.
        SdkThread.awaitIdle(5000)
        chat.sendMessage(text, "")
        settle()
    }

    private fun MainActivity.rows(): RecyclerView = findViewById(R.id.conversation_list_screen_recycler_view)!!

    /**
     * The !! fails when the row has no view with this id.
     */
    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id)!!.text.toString()

    private fun View.findList(): ListView = this as? ListView
            ?: (0 until (this as ViewGroup).childCount).firstNotNullOf { getChildAt(it).runCatching { findList() }.getOrNull() }

    @Test
    fun listShowsTheConversationThatAnotherAccountsMessageCreatedAndOpensIt() {
        // The activity exists before Bob writes, so the list has to update while it is shown.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bobWrites("Hi Alice")
        bobWrites("Are you there?")

        val rows = activity.rows()
        assertEquals(1, rows.childCount)
        // Without a roster entry the row is named by Bob's JID, and its unread count covers both
        // messages.
        assertEquals("bob@example.com", rows.text(0, R.id.v2_im_session_item_first_name))
        assertEquals("Are you there?", rows.text(0, R.id.v2_im_session_item_last_message))
        assertEquals("2", rows.text(0, R.id.v2_im_session_item_unread_messages))

        rows.getChildAt(0).performClick()
        // Tapping the row opens the conversation screen.
        settle()
        // the first row is the day's divider
        val messages = activity.findViewById<RecyclerView>(R.id.conversation_screen_recycler_view)!!
        assertEquals(listOf("Hi Alice", "Are you there?"), (0 until messages.childCount)
            .mapNotNull { messages.getChildAt(it).findViewById<TextView>(R.id.message_item_text)?.text?.toString() }.drop(1))
    }

    @Test
    fun roomsTabListsAStoredRoom() {
        // Stores the room on the IM executor; get() blocks until it is saved, before the activity
        // is built.
        Controllers.get().im.imExecutorService.submit {
            imData.chatRoomRepo.addChatRoom(ChatRoom(name = "Design team", chatKey = "design@conference.example.com",
                    accountId = "alice@example.com", isUserOwner = true))
        }.get()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.conversation_list_screen_tabs)!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.tag == ConversationListDataProvider.FilterType.CHAT_ROOM }.select()
        // Lets the filter thread refill the list for the chosen tab.
        settle()

        val rows = activity.rows()
        assertEquals(1, rows.childCount)
        assertEquals("Design team", rows.text(0, R.id.v2_im_session_item_first_name))
    }

    @Test
    fun longPressDeleteRemovesTheConversation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bobWrites("Hi Alice")
        val rows = activity.rows()
        rows.getChildAt(0).performLongClick()

        // The long press opens a popup menu, which is taken from the shadow application's latest
        // popup window.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findList()
        val titles = (0 until menu.adapter.count).map { (menu.adapter.getItem(it) as MenuItem).title.toString() }
        assertEquals(listOf("Delete", "Add buddy"), titles)
        // Position 0 is "Delete", per the titles asserted above; the confirmation then needs its
        // positive button.
        menu.performItemClick(menu, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        // The conversation has to be gone from both the stored data and the list.
        assertTrue(imData.allImConversationsByModTime.isEmpty())
        assertEquals(0, rows.childCount)
    }

    @Test
    fun smsRowShowsTheContactWithItsNumber() {
        // Registers a contacts provider under the contacts authority and grants the permissions,
        // so createContact has a provider to write to.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        Controllers.get().contacts.contactsApi.createContact(Contact(Contact.Type.LOCAL, "").apply {
            displayName = "Jane Roe"
            // The stored number has a dash, while the conversation's address does not; the
            // assertion expects the row to show the contact's name anyway.
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, "555-0199"))
        }).blockingGet()
        Controllers.get().settings.set(ESetting.Sms, true)
        // The SMS conversation uses a SIP key whose buddy part is the number at the domain.
        val conversation = ImConversationData(ImConversationData.TYPE_SMS, "SIP|alice@example.com|5550199@example.com", "5550199@example.com")
        imData.addConversation(conversation)
        imData.addMessage(InstantMessageData(conversation.id, "See you at six", System.currentTimeMillis(), InstantMessageData.STATUS_INCOMING, false))

        // The activity is built after the data exists, so the SMS tab loads it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.conversation_list_screen_tabs)!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.tag == ConversationListDataProvider.FilterType.SMS }.select()
        settle()

        assertEquals("Jane Roe", activity.rows().text(0, R.id.v2_im_session_item_first_name))
    }
}
