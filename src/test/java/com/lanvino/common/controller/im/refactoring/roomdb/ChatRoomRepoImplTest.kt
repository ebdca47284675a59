/*
 * Checks ChatRoomRepoImpl against its Room database: change notifications, paging of messages,
 * unread counts and the room-name lookup. Database reads and writes go through the IM executor via
 * onIm.
 */
package com.lanvino.common.controller.im.refactoring.roomdb

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import java.util.concurrent.Callable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatRoomRepoImplTest {

    private val repo = ChatRoomRepoImpl(RuntimeEnvironment.getApplication(), "ann")

    /** Room refuses the main thread, so the work runs on the IM thread, after what is queued there. */
    private fun <T> onIm(work: () -> T): T = Controllers.get().im.imExecutorService.submit(Callable { work() }).get()

    private fun lobby() = ChatRoom(chatKey = "lobby@conference.example.com", name = "Lobby", accountId = "ann@example.com")

    @Test
    fun roomChangesReachTheirObservables() {
        // The test observers subscribe before any change, so each one records every emission made
        // during the test.
        val added = repo.onRoomAddedObservable.test()
        val updated = repo.onRoomUpdatedObservable.test()
        val deleted = repo.onRoomDeletedObservable.test()
        val room = lobby()
        val id = onIm { repo.addChatRoom(room) }
        room.topic = "news"
        onIm { repo.updateChatRoom(room) }
        assertEquals("news", onIm { repo.getChatRoomByChatKey("lobby@conference.example.com") }!!.topic)
        onIm { repo.deleteChatRoom(room) }
        assertNull(onIm { repo.getChatRoom(id) })
        // Adding emits the added rooms as a list; the update and the delete each emit once.
        added.assertValue(listOf(room))
        updated.assertValueCount(1)
        deleted.assertValueCount(1)
    }

    @Test
    fun messagesComeBackInPagesAndReadingDropsTheCounters() {
        val id = onIm { repo.addChatRoom(lobby()) }
        onIm {
            (1..5).forEach { repo.addMessage(Message(chatId = id, creationTime = it.toLong(), body = "m$it", externalId = "x$it")) }
        }
        val newest = onIm { repo.getNMessageWithOffsetForChat(id, 0, 2) }
        // Pages run newest first by creationTime: offset 0 with 2 gives m5, m4, and offset 2 gives
        // m3, m2.
        assertEquals(listOf("m5", "m4"), newest.map { it.body })
        assertEquals(listOf("m3", "m2"), onIm { repo.getNMessageWithOffsetForChat(id, 2, 2) }.map { it.body })
        // All five added messages count as unread for the room.
        assertEquals(5, onIm { repo.getNumberOfUnreadMessagesForChatRoom(id) })

        repo.markRead(newest)
        // Marking the two newest read leaves 5 - 2 = 3 unread.
        assertEquals(3, onIm { repo.getNumberOfUnreadMessages() })
        repo.markReadChatRoom(id)
        // Marking the whole room read leaves no chat with unread messages.
        assertEquals(0, onIm { repo.getNumberOfChatsWithUnreadMessages() })
    }

    @Test
    fun roomNameInTheListFollowsTheRoomInfos() {
        onIm { repo.addChatRoom(lobby()) }
        // True for the stored room's name, false for a name no stored room has.
        assertTrue(repo.roomNameInTheList("Lobby"))
        assertFalse(repo.roomNameInTheList("Kitchen"))
    }
}
