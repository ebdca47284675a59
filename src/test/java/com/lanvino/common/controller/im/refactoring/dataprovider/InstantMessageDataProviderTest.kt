/*
 * Drives the conversation screen's message providers over a real two-account exchange: Ann sends
 * XMPP messages, and the providers show Bob's side of that conversation. Each test subscribes to a
 * provider's source, then points the provider at the conversation. Because loading runs off the
 * test thread, the test polls the latest emitted list until it matches.
 */
package com.lanvino.common.controller.im.refactoring.dataprovider

import com.counterpath.sdk.XmppServer
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.settleThreads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Bob's side of a conversation that Ann starts, through the providers of the conversation screen. */
@RunWith(RobolectricTestRunner::class)
class InstantMessageDataProviderTest {
    private val chatApi get() = Controllers.get().im.chatApi
    private val imData get() = Controllers.get().im.imData
    /**
     * The list callbacks are not checked here, so both do nothing.
     */
    private val events = object : IDataProviderEvents {
        override fun onListLoading() {}
        override fun onListLoaded(itemsCount: Int) {}
    }

    @Before
    fun logInAnnAndBob() {
        XmppServer.get().reset()
        XmppServer.get().addUser("ann@example.com", "a")
        XmppServer.get().addUser("bob@example.com", "b")
        addEnabledAccount(1, EAccountType.Xmpp, "ann", "a")
        addEnabledAccount(2, EAccountType.Xmpp, "bob", "b")
        settle()
    }

    private fun settle() = settleThreads(rounds = 4, mainLooperIdles = 0)

    private fun annSends(vararg texts: String): Long {
        val toBob = ParticipantsSet().apply { add(Participant("bob@example.com", Participant.EParticipantType.XMPP, "ann@example.com")) }
        texts.forEach { chatApi.sendMessage(toBob, it, ImConversationData.TYPE_XMPP, "bob@example.com") }
        settle()
        // The conversation is found by its key of type and the two addresses, which the messages
        // sent above created.
        return imData.getConversationByParticipants("XMPP|bob@example.com|ann@example.com").id
    }

    /**
     * Subscribing before setting the conversation means no emission from the load is missed; each
     * emission is copied into latest[0], a holder the caller reads.
     */
    private fun <T : InstantMessageDataProvider> watch(provider: T, conversationId: Long, latest: Array<List<MessageListItemData>>): T {
        provider.source.subscribe { latest[0] = ArrayList(it) }
        provider.setImConversationData(conversationId, false, false, "2")
        return provider
    }

    /**
     * Polls every 20 ms for up to 5 s, then asserts once more so a timeout fails with the
     * condition still false.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun messagesShowUnderTheirDayAndTheVisibleEndIsMarkedRead() {
        val conversationId = annSends("hello", "are you there?")
        val latest = arrayOf<List<MessageListItemData>>(emptyList())
        val provider = watch(InstantMessageDataProvider(RuntimeEnvironment.getApplication(), events), conversationId, latest)

        // Three rows: a date divider first, then the two messages in sending order.
        waitFor { latest[0].size == 3 }
        assertTrue(latest[0][0].isDateDivider)
        assertEquals(listOf("hello", "are you there?"), latest[0].drop(1).map { it.message })
        assertEquals(2, imData.getNumberOfUnreadMessagesForConversation(conversationId))

        // Reporting the visible rows is what marks them read; the count then falls from 2 to 0 off
        // the test thread, so it is polled.
        provider.setVisibleMessages(0, 2)
        waitFor { imData.getNumberOfUnreadMessagesForConversation(conversationId) == 0 }
    }

    @Test
    fun selectedMessagesAreDeleted() {
        val conversationId = annSends("one", "two", "three")
        val latest = arrayOf<List<MessageListItemData>>(emptyList())
        val provider = watch(InstantMessageDataProvider(RuntimeEnvironment.getApplication(), events), conversationId, latest)
        waitFor { latest[0].size == 4 }

        // Row 0 is the divider, so rows 1 and 3 are "one" and "three".
        provider.toggleSelection(latest[0][1].id)
        provider.toggleSelection(latest[0][3].id)
        assertEquals(2, provider.getSelectedMessagesCount())
        // Selected texts are joined with the platform line separator, in list order here.
        assertEquals("one" + System.lineSeparator() + "three", provider.getSelectedMessagesAsString())
        provider.deleteSelectedMessages()

        // Deletion reaches both the emitted list and the stored messages, and it empties the
        // selection.
        waitFor { latest[0].drop(1).map { it.message } == listOf("two") }
        assertEquals(listOf("two"), imData.getAllMessagesForConversation(conversationId).map { it.message })
        assertEquals(0, provider.getSelectedMessagesCount())
    }

    @Test
    fun searchShowsOnlyTheHits() {
        val conversationId = annSends("lunch at noon?", "or dinner")
        val latest = arrayOf<List<MessageListItemData>>(emptyList())
        val provider = watch(FilterableInstantMessageDataProvider(RuntimeEnvironment.getApplication(), events), conversationId, latest)

        // Matching ignores case, and the filtered list holds only the hit, with no date divider.
        provider.filter("LUNCH")
        waitFor { latest[0].map { it.message } == listOf("lunch at noon?") }
        provider.filter("")
        // Clearing the filter leaves no rows at all.
        waitFor { latest[0].isEmpty() }
    }
}
