/*
 * Robolectric tests for the chat API with ann and bob logged in as XMPP accounts 1 and 2 of the
 * same app against an in-process XMPP server. A message from ann therefore lands in bob's
 * conversation in the same IM data. settle runs the SDK and IM threads without idling the main
 * looper. annTo builds ann's participant set for a remote address, and bobsConversationWithAnn
 * fetches bob's side by a fixed key. The tests cover delivery and unread counts, refusal of a
 * blank message, a failure for an unprovisioned buddy reported to observers, typing shown at the
 * other end, and a file offer accepted at bob's side.
 */
package com.lanvino.common.controller.im.refactoring

import android.app.Application
import com.counterpath.sdk.XmppServer
import com.lanvino.common.R
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.db.entities.isWaitingForUserPrompt
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.settleThreads
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatApiTest {

    private val chatApi get() = Controllers.get().im.chatApi
    private val imData get() = Controllers.get().im.imData
    private val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun logInAnnAndBob() {
        XmppServer.get().reset()
        XmppServer.get().addUser("ann@example.com", "a")
        XmppServer.get().addUser("bob@example.com", "b")
        addEnabledAccount(1, EAccountType.Xmpp, "ann", "a")
        addEnabledAccount(2, EAccountType.Xmpp, "bob", "b")
        settle()
    }

    /** Lets the SDK thread and the IM thread hand work to each other until both are idle. */
    private fun settle() = settleThreads(rounds = 4, mainLooperIdles = 0)

    private fun annTo(remote: String) = ParticipantsSet().apply {
        add(Participant(remote, Participant.EParticipantType.XMPP, "ann@example.com"))
    }

    /**
     * Bob's conversation exists only after ann's first message has arrived, so callers settle
     * before using this.
     */
    private fun bobsConversationWithAnn(): ImConversationData =
        imData.getConversationByParticipants("XMPP|bob@example.com|ann@example.com")

    @Test
    fun messageArrivesUnreadAtTheBuddyAndReadingClearsTheCounter() {
        // Ann's first message creates both conversations: hers to bob and bob's with ann.
        chatApi.sendMessage(annTo("bob@example.com"), "hello", ImConversationData.TYPE_XMPP, "bob@example.com")
        settle()

        val conversation = bobsConversationWithAnn()
        val received = imData.getAllMessagesForConversation(conversation.id)
        assertEquals(listOf("hello"), received.map { it.message })
        // The received copy starts unread, which makes the conversation's unread count 1.
        assertFalse(received[0].isRead)
        assertEquals(1, imData.getNumberOfUnreadMessagesForConversation(conversation.id))
        // On ann's side the same message is stored with status SENT.
        val sent = imData.getConversationByParticipants(annTo("bob@example.com").serializedParticipantKeys)
        assertEquals(InstantMessageData.STATUS_SENT, imData.getLastMessageForConversation(sent.id).status)

        imData.markMessagesRead(conversation.id)
        // The total unread count drops to 0 once bob's conversation is marked read, so ann's side
        // held no unread messages.
        assertEquals(0, imData.numberOfUnreadMessages)
    }

    @Test
    fun emptyMessageIsRefusedWithItsReason() {
        // The conversation is built in memory only. A whitespace-only text is refused with
        // isAbleToSent false and the localized tMessageEmpty reason.
        val conversation = ImConversationData(ImConversationData.TYPE_XMPP, annTo("bob@example.com").serializedParticipantKeys, "bob@example.com")
        val result = chatApi.sendMessage(conversation, "   ")
        assertFalse(result.isAbleToSent)
        assertEquals(context.getString(R.string.tMessageEmpty), result.getErrorMessage(context))
    }

    @Test
    fun messageToAnUnreachableBuddyFailsAndObserversHearWhy() {
        val errors = mutableListOf<Int>()
        chatApi.attachObserver(object : IChatApiObserver {
            override fun onComposing(conversationId: Long, isComposing: Boolean) {}
            override fun onRoomStatusChange(ownerKey: String?, isActive: Boolean) {}
            override fun onMessageDeliveryFailed(error: Int, message: String, conversationId: Long) {
                errors.add(error)
            }
        })
        // carol is not provisioned on the server, so the message cannot be delivered.
        chatApi.sendMessage(annTo("carol@example.com"), "anyone?", ImConversationData.TYPE_XMPP, "carol@example.com")
        settle()

        val conversation = imData.getConversationByParticipants(annTo("carol@example.com").serializedParticipantKeys)
        assertEquals(InstantMessageData.STATUS_FAILED, imData.getLastMessageForConversation(conversation.id).status)
        // The stored message ends FAILED, and the observer hears error 503 exactly once.
        assertEquals(listOf(503), errors)
    }

    @Test
    fun typingShowsAtTheBuddy() {
        chatApi.sendMessage(annTo("bob@example.com"), "hello", ImConversationData.TYPE_XMPP, "bob@example.com")
        settle()
        val annsConversation = imData.getConversationByParticipants(annTo("bob@example.com").serializedParticipantKeys)
        // Composing is set on ann's conversation and shows as typing on bob's side after the
        // settle.
        chatApi.setComposingMessage(annsConversation.id, true)
        settle()
        assertTrue(chatApi.isTyping(bobsConversationWithAnn()))
    }

    @Test
    fun acceptedFileIsKeptAtTheBuddy() {
        chatApi.sendMessage(annTo("bob@example.com"), "a file follows", ImConversationData.TYPE_XMPP, "bob@example.com")
        settle()
        val annsConversation = imData.getConversationByParticipants(annTo("bob@example.com").serializedParticipantKeys)
        val file = File(context.cacheDir, "notes.txt").apply { writeText("notes") }
        // sendFiles returns true when the offer is accepted for sending.
        assertTrue(chatApi.sendFiles(arrayOf(file.path), annsConversation.id))
        settle()

        val offer = imData.getLastMessageForConversation(bobsConversationWithAnn().id)
        // The offer arrives at bob's side waiting for a user prompt until acceptMessage is called.
        assertTrue(isWaitingForUserPrompt(offer))
        chatApi.acceptMessage(offer)
        settle()
        val received = imData.getMessageById(offer.id)
        // After acceptance the message, reread by id, has a new status, and its filePath holds the
        // text ann sent.
        assertEquals(785, received.status)
        assertEquals("notes", File(received.filePath).readText())
    }
}
