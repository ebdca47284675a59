/*
 * Drives MainActivity's chat-room screens under Robolectric against an in-process XMPP server.
 * Each test resets the server, adds Ann as the app's account and logs Bob in directly through the
 * SDK, then taps views and toolbar menu items and checks the stored ChatRoom rows and what the
 * screens show. Work passes between the SDK, IM and main threads, so each step that starts work is
 * followed by settle(), and repository reads go through onIm so they run on the IM executor.
 * Helpers give common starting points: a room Ann creates through the API or through the create
 * screen, and public persistent rooms Bob opens that Ann's join list then offers.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.os.Bundle
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmpp
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents
import com.counterpath.sdk.pb.nano.Xmpp.XmppDataForm
import com.counterpath.sdk.pb.nano.Xmpp.XmppDataFormField
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.activities.Coordinator
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.settleThreads
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.im.chatroom.members.ChatRoomMembersAdapter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionItem
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsTokenizer
import com.lanvino.voip.ui.main.misc.EScreenList
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Ann uses the app; Bob, in her roster, opens rooms on the in-process service directly.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRoomScreensTest {

    private val api get() = Controllers.get().im.chatApi.chatRoomApi
    private val repo get() = Controllers.get().im.imData.chatRoomRepo
    private lateinit var activity: MainActivity
    private lateinit var bob: XmppAccount

    @Before
    fun logIn() {
        // The server is reached through a static get() and shared across tests, so it is reset
        // before this test's users are added.
        XmppServer.get().reset()
        XmppServer.get().addUser("ann@example.com", "a")
        XmppServer.get().addUser("bob@example.com", "b")
        // Puts Bob in Ann's roster as Bob Young, the name that the invite picker, the members list
        // and the mentions later show.
        XmppServer.get().addRosterItem("ann@example.com", "bob@example.com", "Bob Young")
        // Ann's account exists and is enabled before the activity is built, so MainActivity starts
        // with it.
        addEnabledAccount(1, EAccountType.Xmpp, "ann", "a")
        // Bob logs in through the SDK rather than the app, so his actions below come from a second
        // client.
        bob = XmppAccount.create(Xmpp.XmppAccountSettings("bob", "example.com", "b"))
        bob.enable()
        // setup() takes the activity through create, start and resume before the first settle.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    /** Lets the SDK, IM, light-work, filter and main threads hand work on until all are idle. */
    private fun settle() = settleThreads(rounds = 8) {
        // In each of the 8 rounds, blocks until a task posted now to the light-work executor has
        // run, then sleeps 40 ms so the other threads can pass work on.
        CountDownLatch(1).also { latch -> ThreadExecutors.scheduleLightWork { latch.countDown() } }.await()
        Thread.sleep(40)
    }

    /**
     * Runs the work on the IM executor and blocks for its result; an exception inside comes back
     * wrapped by Future.get.
     */
    private fun <T> onIm(work: () -> T): T = Controllers.get().im.imExecutorService.submit(Callable { work() }).get()

    private fun open(screen: EScreenList, bundle: Bundle? = null) {
        // Navigates through a fresh Coordinator on the activity and hands the bundle to the target
        // screen, then settles so the screen has loaded its data.
        Coordinator(activity, null, null).flow(bundle).goTo(screen)
        settle()
    }

    /**
     * Screens find their room through the CHAT_ROOM key, which holds the room's database id.
     */
    private fun chatRoomBundle(room: ChatRoom) = Bundle().apply { putLong("CHAT_ROOM", room.id) }

    private fun menuAction(id: Int) {
        // Fires the toolbar item as a tap would, whether or not it is shown or sits in the
        // overflow.
        activity.toolbar.menu.performIdentifierAction(id, 0)
        settle()
    }

    /**
     * Throws a NullPointerException when the id is not in the current layout; checks that a view
     * is gone use findViewById directly.
     */
    private fun <V : View> view(id: Int): V = activity.findViewById<V>(id)!!

    private fun annCreatesLobby(): ChatRoom {
        // Creates Ann's public room through the API, skipping the screens; single() then also
        // checks that it is the only stored room.
        api.createRoom(ChatRoom(name = "Lobby", accountId = "ann@example.com", isUserOwner = true, publicRoom = true))
        settle()
        return onIm { repo.getAllChatRooms().blockingGet() }.single()
    }

    /** Ann creates a private room from the list's create button. */
    private fun annCreatesFromTheScreen(name: String): ChatRoom {
        view<View>(R.id.conversation_list_create_room).performClick()
        settle()
        view<EditText>(R.id.chat_room_conf_name).setText(name)
        menuAction(R.id.mi_edit_save)
        settle()
        return onIm { repo.getAllChatRooms().blockingGet() }.single()
    }

    /** Bob makes a persistent public room, which Ann's room list then offers. */
    private fun bobOpens(name: String = "Kitchen") {
        val chat = XmppApiMultiUserChat.get(bob).createChat(name.lowercase() + "@conference.example.com")
        // The seconds:0 history spec asks for no messages from before the join.
        chat.join(false, true, "bob", "", "seconds:0", mutableListOf())
        // Submits name, persistent=1 and public=1 as the room's configuration; these are what let
        // Ann's room list offer the room.
        chat.setConfigurations(XmppDataForm().apply {
            fields = arrayOf(field("muc#roomconfig_roomname", name), field("muc#roomconfig_persistentroom", "1"),
                    field("muc#roomconfig_publicroom", "1"))
        })
        settle()
    }

    /**
     * Builds a single-valued form field.
     */
    private fun field(name: String, value: String) = XmppDataFormField().apply {
        this.name = name
        values = arrayOf(value)
    }

    @Test
    fun createRoomFromTheListRefusesAnEmptyNameAndStoresAValidRoomOnTheService() {
        view<View>(R.id.conversation_list_create_room).performClick()
        settle()
        // Saving with the name still empty must leave the create screen open and put the
        // empty-name error on the field's container.
        menuAction(R.id.mi_edit_save)
        assertEquals(activity.getString(R.string.tChatRoomEmptyError),
                view<TextInputLayout>(R.id.chat_room_conf_name_container).error)

        view<EditText>(R.id.chat_room_conf_name).setText("Lobby")
        menuAction(R.id.mi_edit_save)
        settle()
        val room = onIm { repo.getAllChatRooms().blockingGet() }.single()
        assertEquals("Lobby", room.name)
        assertTrue(room.chatKey.endsWith("@conference.example.com"))
        // After a valid save the create screen has closed, so its name field is no longer in the
        // layout.
        assertEquals(null, activity.findViewById<View>(R.id.chat_room_conf_name))
    }

    @Test
    fun editFromTheDetailsRefusesTheNameOfARoomTheServiceLists() {
        bobOpens()
        val lobby = annCreatesLobby()
        // Ann's room list must hold Bob's Kitchen before the edit, since the duplicate check runs
        // against the rooms the service lists.
        api.updateRoomList()
        settle()

        open(EScreenList.CHAT_ROOM_DETAILS_SCREEN, chatRoomBundle(lobby))
        view<TextView>(R.id.chat_room_details_edit).performClick()
        settle()
        assertEquals("Lobby", view<EditText>(R.id.chat_room_edit_name).text.toString())
        view<EditText>(R.id.chat_room_edit_name).setText("Kitchen")
        menuAction(R.id.mi_edit_save)
        assertEquals(activity.getString(R.string.tChatRoomNameDuplicated),
                view<TextInputLayout>(R.id.chat_room_edit_name_container).error)
        // The refused rename leaves the stored name at Lobby.
        assertEquals("Lobby", onIm { repo.getChatRoom(lobby.id) }!!.name)
    }

    @Test
    fun theCreatorInvitesFromHerPrivateRoomsDetailsARosterBuddy() {
        val invitations = mutableListOf<String>()
        // Records the room address of each invitation that reaches Bob's session.
        XmppApiMultiUserChat.get(bob).addHandler(object : XmppMultiUserChatHandler {
            override fun onMultiUserChatInvitationReceived(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent) {
                invitations.add(event.room)
            }
        })
        val lobby = annCreatesFromTheScreen("Lobby")
        open(EScreenList.CHAT_ROOM_DETAILS_SCREEN, chatRoomBundle(lobby))
        assertTrue(view<Button>(R.id.chat_room_details_invite).isShown)
        view<Button>(R.id.chat_room_details_invite).performClick()
        settle()
        val picker = ShadowDialog.getLatestDialog()
        // Taps the first entry of the picker, which is Bob, the only buddy in Ann's roster.
        picker.findViewById<RecyclerView>(R.id.chat_room_members_picker_list)!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle()
        assertEquals("Bob Young", picker.findViewById<TextView>(R.id.chat_room_members_picker_chips)!!.text.toString())
        picker.findViewById<Button>(R.id.chat_room_members_picker_done)!!.performClick()
        settle()
        // Exactly one invitation arrives, and it is for the room Ann created.
        assertEquals(listOf(lobby.chatKey), invitations)
    }

    @Test
    fun joiningListedRoomsOnTwoVisitsStoresThemAndOpensTheirConversations() {
        bobOpens("Kitchen")
        bobOpens("Garden")
        // Joins Garden on one visit to the join screen and Kitchen on a second.
        for (name in listOf("Garden", "Kitchen")) {
            // Moves the main looper's clock on by one second before each visit, running
            // main-thread tasks that were posted with a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            view<View>(R.id.conversation_list_join_room).performClick()
            settle()
            // Finds the row by its shown name rather than by position; single() fails if no row or
            // several rows match.
            val list = view<RecyclerView>(R.id.join_room_screen_recycler_view)
            (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
                    .single { it.findViewById<TextView>(R.id.join_room_item_name)!!.text.toString() == name }.performClick()
            menuAction(R.id.join_room_mi_add)

            // The joined room is stored under its lowercased address with the name Bob configured.
            val room = onIm { repo.getChatRoomByChatKey(name.lowercase() + "@conference.example.com") }!!
            assertEquals(name, room.name)
            settle()
            // The room's conversation must now be open, with its compose field shown.
            assertTrue(name, activity.findViewById<View>(R.id.compose_message_text)?.isShown == true)
            // Backs out twice so that the next pass starts again from the list and its join
            // button.
            repeat(2) {
                activity.onBackPressed()
                settle()
            }
        }
    }

    @Test
    fun membersScreenListsTheRoomsMembers() {
        val lobby = annCreatesLobby()
        // Bob joins the room directly, so it has an occupant besides Ann.
        XmppApiMultiUserChat.get(bob).createChat(lobby.chatKey).join(false, true, "bob", "", "seconds:0", mutableListOf())
        settle()
        open(EScreenList.CONVERSATION, chatRoomBundle(lobby))
        menuAction(R.id.mi_chat_room_members)
        val adapter = view<RecyclerView>(R.id.chat_room_members_screen_recycler_view).adapter as ChatRoomMembersAdapter
        // The list must hold only Bob, shown by his roster name, so Ann is not listed among the
        // members.
        assertEquals(listOf("Bob Young"), (0 until adapter.itemCount).map { adapter.getItemAt(it).displayName })
    }

    @Test
    fun choosingMentionsFromTheDetailsIsStoredOnTheRoom() {
        val lobby = annCreatesLobby()
        open(EScreenList.CONVERSATION, chatRoomBundle(lobby))
        menuAction(R.id.mi_chat_room_configuration)
        assertEquals("Lobby", view<TextView>(R.id.chat_room_details_name).text.toString())
        view<TextView>(R.id.chat_room_details_notifications).performClick()
        settle()
        val label = view<TextView>(R.id.chat_room_notification_setting_level_label)
        label.performClick()
        // The label's click listener is the screen itself, which gives the test a way to reach
        // that screen.
        val screen = shadowOf(label).onClickListener as AbstractScreen<*>
        // The popup that the click opened is read from AbstractScreen's private mPopup field by
        // reflection, and its mentions item is then fired.
        val popup = AbstractScreen::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(screen) as PopupMenu
        popup.menu.performIdentifierAction(R.id.chat_room_notifications_mentions, 0)
        settle()
        assertEquals(activity.getString(R.string.tMentions), view<TextView>(R.id.chat_room_notification_setting_level_value).text.toString())

        // The level is stored only on save; after it the room row holds MENTIONS and the details
        // line shows it through the tNotificationsValue format.
        menuAction(R.id.mi_edit_save)
        assertEquals(ChatRoomNotificationLevel.MENTIONS, onIm { repo.getChatRoom(lobby.id) }!!.notificationsLevel)
        assertEquals(activity.getString(R.string.tNotificationsValue, activity.getString(R.string.tMentions)),
                view<TextView>(R.id.chat_room_details_notifications).text.toString())
    }

    @Test
    fun aMessageMentioningABuddyShowsTheMentionHighlighted() {
        open(EScreenList.CONVERSATION, chatRoomBundle(annCreatesLobby()))
        // The text types the mention as @bob, but the sent message must show it highlighted under
        // Bob's roster name.
        view<EditText>(R.id.compose_message_text).setText("@bob please review")
        view<View>(R.id.compose_message_send_message).performClick()
        settle()
        val list = view<RecyclerView>(R.id.conversation_screen_recycler_view)
        // Only rows that are laid out are searched (childCount), so the sent message has to be
        // among the visible ones.
        val text = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.message_item_text) }
                .single { it.text.endsWith("please review") }.text as Spanned
        // The text must carry exactly one coloured span, and it must cover @Bob Young.
        assertEquals(listOf("@Bob Young"), text.getSpans(0, text.length, ForegroundColorSpan::class.java)
                .map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
    }

    @Test
    fun typingAnAtAndPartOfANameOffersThatMember() {
        // A stand-alone compose field with the mentions adapter and tokenizer tests the
        // suggestions without opening any screen.
        val compose = MultiAutoCompleteTextView(activity)
        val adapter = BriaSipGraph.chatRoomMentionsAdapter()
        compose.setAdapter(adapter)
        // Threshold 1 lets a single character after the @ start filtering.
        compose.threshold = 1
        compose.setTokenizer(ChatRoomMentionsTokenizer())
        // Gives the adapter Bob as the one buddy it can offer, keyed by account type, Ann's
        // address and Bob's address joined with |.
        adapter.setBuddyKeys(setOf("XMPP|ann@example.com|bob@example.com"))

        compose.setText("hi ")
        // Putting the cursor after "hi " makes the append land at the end, so the token being
        // completed is @yo.
        compose.setSelection(3)
        compose.append("@yo")
        settle()
        // The fragment yo matches Bob by part of his display name, not by his address.
        assertEquals(listOf("Bob Young"), (0 until adapter.count).map { (adapter.getItem(it) as ChatRoomMentionItem).buddy!!.displayName })
        // The item's text is @bob, built from his address rather than his display name.
        assertEquals("@bob", adapter.getItem(0).toString())
    }
}
