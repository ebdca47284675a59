/*
 * Narrows a conversation's message list to the messages containing a search text. filter stores
 * the text and pushes a new-list event with an empty list, the page query asks the repository for
 * matching messages only, and addMessagesToList keeps what still matches and is not yet listed.
 */
package com.lanvino.common.controller.im.refactoring.dataprovider

import android.content.Context
import com.lanvino.common.controller.im.refactoring.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.refactoring.db.entities.isJoinedLeavedLocalMessage
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/**
 * The conversation's messages that contain the search text, without date dividers. With no search
 * text the list is empty.
 */
class FilterableInstantMessageDataProvider(
    context: Context,
    callback: IDataProviderEvents
) : InstantMessageDataProvider(context, callback) {

    /**
     * Written by filter without a lock but read inside the synchronized addMessagesToList, so the
     * new text must be seen across threads.
     */
    @Volatile
    var query = ""
        private set

    fun filter(query: String) {
        this.query = query
        sourceOfNewConversation.onNext(Pair(NEW_LIST_EVENT, listOf()))
    }

    override fun getChatRoomMessagesForActiveChatRoom(offset: Int, nMessages: Int): List<MessageListItemData> {
        return roomDbListToUIList(imData.chatRoomRepo.getFilteredMessagesWithOffsetForChat(conversationId, offset, nMessages, query))
    }

    @Synchronized
    override fun addMessagesToList(
        inputList: List<MessageListItemData>,
        outputList: MutableList<MessageListItemData>
    ): ArrayList<MessageListItemData> {
        val result = ArrayList<MessageListItemData>()
        if (query.isEmpty()) return result
        // Matching ignores case, so the query "lunch" keeps "Lunch at noon"; a message whose id is
        // already in outputList is skipped, so a reload adds no duplicates.
        inputList.filter { !it.deleted && !isJoinedLeavedLocalMessage(it) && it.message.contains(query, ignoreCase = true) }
            .filter { m -> outputList.none { it.id == m.id } }
            .forEach {
                addMessageToTheList(outputList, it)
                result.add(it)
            }
        return result
    }
}
