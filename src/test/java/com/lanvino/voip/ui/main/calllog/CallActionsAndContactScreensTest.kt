/*
 * Exercises the screens that place a call or edit a contact from a call log row, a conversation
 * and a chat room member list. Before each test, the ContactsProvider class serves the contacts
 * authority, with read and write permission granted. Alice then calls Bob on the in-process SIP
 * line, he answers, and she hangs up. The call tests end by waiting for Bob's SDK account to show
 * an incoming call, which proves the chosen action dialled him. waitFor wraps each check on rows,
 * dialogs and menus, which appear only after work on several threads.
 */
package com.lanvino.voip.ui.main.calllog

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.android.internal.view.menu.ContextMenuBuilder
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipCall
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.pb.Xmpp
import com.counterpath.sdk.pb.Xmppvcard.XmppVCard
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardPhoneType
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardTelephone
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.activities.Coordinator
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.registerAliceAndBob
import com.lanvino.voip.settleThreads
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.waitFor
import contacts.ContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Alice has called Bob, on the in-process line, with the contacts provider stand-in in place. */
@RunWith(RobolectricTestRunner::class)
class CallActionsAndContactScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the contacts API is fetched from Controllers at each use.
     */
    private val contacts get() = Controllers.get().contacts.contactsApi
    private lateinit var bob: SipAccount

    @Before
    fun aliceCallsBob() {
        // Registers ContactsProvider under the contacts authority so the contacts API's queries
        // reach it; permissions are granted before any account or screen exists.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        bob = registerAliceAndBob()
        settleThreads(rounds = 2)
        val phone = Controllers.get().phone
        assertTrue(phone.call("bob", "alice", "", CallData.ECallType.Generic))
        settleThreads(rounds = 2)
        bob.calls.single().answer()
        settleThreads(rounds = 2)
        phone.hangUp(phone.callsApi.activeCall!!.callId)
        // Waits until the log holds exactly one entry, the call just ended, so every test starts
        // from a single row.
        waitFor { Controllers.get().callLog.api.all.blockingFirst().size == 1 }
    }

    /**
     * The missed-call notification action opens MainActivity on the call log list; the decor view
     * is returned so lookups cover the whole window.
     */
    private fun openCallLog(): View = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).setAction(GlobalConstants.INTENT_NOTIFICATION_MISSED_CALL)).setup().get().window.decorView

    /**
     * The first row's view, or null while the list or its first holder is not laid out.
     */
    private fun View.row(): View? = findViewById<RecyclerView>(R.id.calllog_list_screen_recycler_view)?.findViewHolderForAdapterPosition(0)?.itemView

    /**
     * When the row is missing, the chain ends in null, and toString turns that into the text null,
     * which never matches a name.
     */
    private fun View.rowName() = row()?.findViewById<TextView>(R.id.calllog_list_item_group_display_name)?.text.toString()

    /**
     * Waits for the first row, builds its card's context menu by hand and fires the item with the
     * given id.
     */
    private fun View.rowMenuAction(id: Int) {
        waitFor { row() != null }
        ContextMenuBuilder(context).also { row()!!.findViewById<View>(R.id.calllog_list_item_group_card)!!.createContextMenu(it) }
                .performIdentifierAction(id, 0)
    }

    /**
     * Waits until the view exists, then looks it up again to return it typed as V.
     */
    private fun <V : View> View.shown(id: Int): V {
        waitFor { findViewById<V>(id) != null }
        return findViewById(id)!!
    }

    /**
     * Passes once any of Bob's calls is in the Incoming state.
     */
    private fun bobRings() = waitFor { bob.calls.any { it.state == SipCall.State.Incoming } }

    @Test
    fun rowCallButtonRingsBobThroughThePicker() {
        val list = openCallLog()
        list.shown<View>(R.id.calllog_list_item_group_call_button).performClick()
        // The row's call button opens a picker, and its select-call entry places the call.
        list.shown<View>(R.id.phone_action_select_call).performClick()
        bobRings()
    }

    /** Ann, the app's XMPP account, has Bob in her roster with a vCard of this cell number and softphone; hands back Bob's session. */
    private fun annHasBob(cell: String, softphone: String): XmppAccount {
        // Resetting the XMPP server drops users, rosters and vCards left by an earlier test.
        XmppServer.get().reset()
        XmppServer.get().addUser("ann@example.com", "a")
        XmppServer.get().addUser("bob@example.com", "b")
        XmppServer.get().addRosterItem("ann@example.com", "bob@example.com", "Bob Young")
        // The telephone list holds the one cell number, the second argument is the softphone value
        // and the third is null.
        XmppServer.get().setVCard("bob@example.com", XmppVCard(listOf(XmppVCardTelephone(cell, XmppVCardPhoneType.Cell)), softphone, null))
        // Ann uses account id 2 because id 1 is Alice's SIP account from the setup.
        addEnabledAccount(2, EAccountType.Xmpp, "ann", "a")
        return XmppAccount.create(Xmpp.XmppAccountSettings("bob", "example.com", "b")).apply { enable() }
    }

    @Test
    fun conversationCallButtonOffersEachOfBobsNumbersOnce() {
        annHasBob("555-0100", "bob")
        // A buddy carrying the softphone value shows that Bob's vCard has reached the app.
        waitFor { Controllers.get().buddy.getListOfBuddiesSorted(Buddy.EBuddyType.XMPP).any { (it as XmppBuddy).vCard?.softphone == "bob" } }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opens the conversation for a buddy id made of the type, Ann's account and Bob's address,
        // joined by |.
        Coordinator(activity, null, null).flow(Bundle().apply {
            putStringArrayList("BUDDY_IDS", arrayListOf("XMPP|ann@example.com|bob@example.com"))
        }).goTo(EScreenList.CONVERSATION)
        activity.window.decorView.shown<EditText>(R.id.compose_message_text).setText("call you?")
        activity.findViewById<View>(R.id.compose_message_send_message)!!.performClick()
        // The chat call item is waited for after a message is sent, because the toolbar menu fills
        // later.
        waitFor { activity.toolbar.menu.findItem(R.id.mi_chat_call) != null }
        activity.toolbar.menu.performIdentifierAction(R.id.mi_chat_call, 0)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog's content holds one group whose TextView children are the offered numbers, in
        // order: the vCard's cell number, then the softphone.
        val numbers = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val rows = (0 until numbers.childCount).mapNotNull { numbers.getChildAt(it) as? TextView }
        // Each number appears once, so the list is exactly these two entries.
        assertEquals(listOf("555-0100", "bob"), rows.map { it.text.toString() })
        // Picking the softphone entry, bob, dials Bob on the SIP line.
        rows[1].performClick()
        bobRings()
    }

    @Test
    fun membersCallButtonRingsBobThroughThePicker() {
        // Here the cell number is bob, which the SIP line can dial, and the softphone is empty.
        val bobXmpp = annHasBob("bob", "")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val im = Controllers.get().im
        // Ann creates a public room she owns; its id and chat key are only known after it is
        // stored, hence the wait below.
        im.chatApi.chatRoomApi.createRoom(ChatRoom(name = "Lobby", accountId = "ann@example.com", isUserOwner = true, publicRoom = true))
        lateinit var room: ChatRoom
        // The room repository is read on the IM executor, because the chat rooms' database refuses
        // the main thread; the first stored room is kept in room.
        waitFor { im.imExecutorService.submit<ChatRoom?> { im.imData.chatRoomRepo.getAllChatRooms().blockingGet().firstOrNull() }.get()?.also { room = it } != null }
        // Bob's session joins the room by its chat key, so he shows up in the member list.
        XmppApiMultiUserChat.get(bobXmpp).createChat(room.chatKey).join(false, true, "bob", "", "seconds:0", mutableListOf())
        Coordinator(activity, null, null).flow(Bundle().apply { putLong("KEY_CHAT_ROOM_ID", room.id) }).goTo(EScreenList.CHAT_ROOM_MEMBERS_SCREEN)
        val members = activity.window.decorView
        // The member row's more button reveals its actions; the call action is then waited on
        // until it is actually shown.
        members.shown<View>(R.id.chat_room_members_item_more).performClick()
        val call = members.shown<View>(R.id.chat_room_members_item_action_call)
        waitFor { call.isShown }
        call.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The picker opens in a dialog, so its select-call entry is looked up in the dialog's
        // window, not the activity's.
        ShadowDialog.getLatestDialog().window!!.decorView.shown<View>(R.id.phone_action_select_call).performClick()
        bobRings()
    }

    @Test
    fun addToContactsRefusesAnEmptyNameThenTheRowShowsTheSavedName() {
        val list = openCallLog()
        // Add contact from the row's menu opens the edit screen; saving with an empty name sets an
        // error on the name field instead of saving.
        list.rowMenuAction(R.id.call_log_list_menu_add_contact)
        val name = list.shown<EditText>(R.id.contact_edit_name)
        list.shown<View>(R.id.contact_edit_save).performClick()
        assertEquals(app.getString(R.string.tContactEditNameEmpty), name.error)
        name.setText("Bob Brown")
        list.shown<View>(R.id.contact_edit_save).performClick()
        // Once the contact is saved, the call log row shows its name instead of the caller's.
        waitFor { list.rowName() == "Bob Brown" }
    }

    @Test
    fun addToAContactAddsTheNumberThenViewContactShowsItsNumbers() {
        // Jane Roe is created beforehand with one number of her own, so the contact picker lists
        // exactly one contact.
        contacts.createContact(Contact(Contact.Type.LOCAL, "").apply {
            displayName = "Jane Roe"
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, "555-0199"))
        }).blockingGet()
        val list = openCallLog()
        list.rowMenuAction(R.id.call_log_list_menu_update_contact)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val picked = ShadowDialog.getLatestDialog().window!!.decorView.shown<LinearLayout>(R.id.picker_list_screen_items)
        waitFor { picked.childCount == 1 }
        // Picking Jane opens her edit screen with her name filled in, and saving it adds the
        // call's number to her.
        picked.getChildAt(0).performClick()
        val editName = list.shown<EditText>(R.id.contact_edit_name)
        waitFor { editName.text.toString() == "Jane Roe" }
        list.shown<View>(R.id.contact_edit_save).performClick()
        waitFor { list.rowName() == "Jane Roe" }

        list.rowMenuAction(R.id.call_log_list_menu_view_contact)
        val name = list.shown<TextView>(R.id.contact_display_name)
        waitFor { name.text.toString() == "Jane Roe" }
        // Jane's view lists her own number and then Bob's address from the call, one per line.
        assertEquals("555-0199\nbob@example.com", list.shown<TextView>(R.id.contact_display_numbers).text.toString())
    }
}
