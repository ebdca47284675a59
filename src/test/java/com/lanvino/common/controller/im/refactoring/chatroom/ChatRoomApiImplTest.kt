/*
 * Exercises the chat room API end to end against the in-process XMPP server, with Ann signed in
 * through the app's controllers and Bob driving the SDK by hand. Before each test the server is
 * reset, both users are added, both accounts are enabled and the threads are settled. Each test
 * acts through the API or Bob's chat objects, then calls settle() so queued work finishes before
 * anything is checked. Results are read from the room repository on the IM executor, or from
 * events that Bob's SDK handlers capture into local variables.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmpp
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatRoomState
import com.counterpath.sdk.pb.nano.Xmpp.XmppDataForm
import com.counterpath.sdk.pb.nano.Xmpp.XmppDataFormField
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.settleThreads
import java.util.concurrent.Callable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Ann is the app's XMPP account; Bob is a second account that talks to the in-process service
 * directly.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRoomApiImplTest {

    private val api get() = Controllers.get().im.chatApi.chatRoomApi
    private val repo get() = Controllers.get().im.imData.chatRoomRepo
    private lateinit var ann: Account
    private lateinit var bob: XmppAccount

    @Before
    fun logIn() {
        // Clearing the server first keeps rooms and users from an earlier test out of this one.
        XmppServer.get().reset()
        XmppServer.get().addUser("ann@example.com", "a")
        XmppServer.get().addUser("bob@example.com", "b")
        ann = addEnabledAccount(1, EAccountType.Xmpp, "ann", "a")
        bob = XmppAccount.create(Xmpp.XmppAccountSettings("bob", "example.com", "b"))
        bob.enable()
        settle()
    }

    /** Lets the SDK thread, the room-info poll and the IM thread hand work on until all are idle. */
    private fun settle() = settleThreads(rounds = 8, mainLooperIdles = 0) { Thread.sleep(60) }

    /**
     * Runs the work on the IM executor and blocks on the future, so a failure inside surfaces here
     * wrapped in an ExecutionException.
     */
    private fun <T> onIm(work: () -> T): T = Controllers.get().im.imExecutorService.submit(Callable { work() }).get()

    private fun storedRoom(chatKey: String): ChatRoom? = onIm { repo.getChatRoomByChatKey(chatKey) }

    private fun annCreatesLobby(): ChatRoom {
        api.createRoom(ChatRoom(name = "Lobby", description = "All hands", topic = "Welcome",
                accountId = "ann@example.com", isUserOwner = true, publicRoom = true))
        settle()
        // single() both returns the stored room and fails the test if creating Lobby stored none
        // or more than one.
        return onIm { repo.getAllChatRooms().blockingGet() }.single()
    }

    /** Bob makes a persistent public room named [name], with his own handler for its events. */
    private fun bobOpensRoom(name: String, handler: XmppMultiUserChatHandler = object : XmppMultiUserChatHandler {}): XmppMultiUserChat {
        val chats = XmppApiMultiUserChat.get(bob)
        chats.addHandler(handler)
        val chat = chats.createChat("${name.lowercase()}@conference.example.com")
        chat.join(false, true, "bob", "", "seconds:0", mutableListOf())
        // Gives the room a name and marks it persistent and public; these are the settings under
        // which the room-list test then finds it.
        chat.setConfigurations(XmppDataForm().apply {
            fields = arrayOf(field("muc#roomconfig_roomname", name), field("muc#roomconfig_persistentroom", "1"),
                    field("muc#roomconfig_publicroom", "1"))
        })
        settle()
        return chat
    }

    private fun field(name: String, value: String) = XmppDataFormField().apply {
        this.name = name
        values = arrayOf(value)
    }

    @Test
    fun createdRoomIsStoredAndConfiguredOnTheService() {
        val room = annCreatesLobby()
        assertTrue(room.chatKey.endsWith("@conference.example.com"))
        assertEquals("Welcome", room.topic)

        var state: XmppMultiUserChatRoomState? = null
        bobOpensRoom("Other", object : XmppMultiUserChatHandler {
            override fun onMultiUserChatRoomStateChanged(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent) {
                // Bob's handler also hears about his own room Other, so only a Lobby state from a
                // chat with a nonzero handle is kept.
                if (chat.handle() != 0 && event.state.name == "Lobby") state = event.state
            }
        })
        // A fresh chat object for Lobby asks for its room info; the reply reaches the handler
        // added on Bob's chat API in bobOpensRoom.
        XmppApiMultiUserChat.get(bob).createChat(room.chatKey).getRoomInfo()
        settle()
        assertEquals("All hands", state!!.description)
        assertTrue(state!!.isPublic && state!!.isPersistent)
    }

    @Test
    fun secondAccountsMessageIsStored() {
        val room = annCreatesLobby()
        val bobInLobby = XmppApiMultiUserChat.get(bob).createChat(room.chatKey)
        bobInLobby.join(false, true, "bob", "", "seconds:0", mutableListOf())
        settle()
        bobInLobby.sendMessage("hi from bob", "")
        settle()
        val messages = onIm { repo.getNMessageWithOffsetForChat(room.id, 0, 10) }
        // The stored sender name is Bob's bare address, found among the room's first ten messages
        // by its body.
        assertEquals("bob@example.com", messages.single { it.body == "hi from bob" }.displayName)
    }

    @Test
    fun roomListFillsRoomInfosAndJoiningOneStoresIt() {
        bobOpensRoom("Kitchen")
        api.updateRoomList()
        settle()
        val listed = repo.getServerRoomList("")
        assertEquals(listOf("Kitchen"), listed.map { it.name })

        api.joinRooms(listed, Controllers.get().im.chatApi.getXmppAccount(ann))
        settle()
        assertEquals("Kitchen", storedRoom("kitchen@conference.example.com")!!.name)
    }

    @Test
    fun invitationMakesTheInvitedAccountJoin() {
        val joined = mutableListOf<String>()
        // Bob invites Ann right after opening the room; the app's reaction is checked both in its
        // own store and through Bob's participant events.
        bobOpensRoom("Kitchen", object : XmppMultiUserChatHandler {
            override fun onParticipantAdded(chat: XmppMultiUserChat, event: XmppMultiUserChatEvents.ParticipantAddedEvent) {
                joined.add(event.state.jid)
            }
        }).invite("ann@example.com", "")
        settle()
        // ACTIVE shows the invitation alone was enough for Ann's account to join, with no API call
        // on her side.
        assertEquals(ChatRoomState.ACTIVE, storedRoom("kitchen@conference.example.com")!!.state)
        assertTrue(joined.contains("ann@example.com"))
    }

    @Test
    fun leavingMarksTheRoomLeftAndDropsItFromPrivateStorage() {
        val room = annCreatesLobby()
        val annXmpp = Controllers.get().im.chatApi.getXmppAccount(ann)
        var stored = ""
        // Keeps the latest private storage values joined into one string, so a room address can be
        // searched for in it.
        annXmpp.addHandler(object : XmppAccountHandler {
            override fun onPrivateStorageDataEvent(account: XmppAccount, event: Xmpp.XmppAccountEvents.XmppPrivateStorageDataEvent) {
                stored = event.xmppStorageData.joinToString { it.value }
            }
        })
        // The storage request answers through the handler above, so settle() must run before
        // stored is read.
        annXmpp.GetPrivateStorageData()
        settle()
        assertTrue(stored.contains(room.chatKey))

        api.leaveRoom(room)
        settle()
        annXmpp.GetPrivateStorageData()
        settle()
        // Leaving keeps the room's row, now LEFT, while the room address is gone from Ann's
        // private storage.
        assertEquals(ChatRoomState.LEFT, storedRoom(room.chatKey)!!.state)
        assertFalse(stored.contains(room.chatKey))
    }
}
