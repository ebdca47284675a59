package com.lanvino.common.controller.im.refactoring.roomdb

import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import io.reactivex.disposables.CompositeDisposable

/**
 * Unread chat-room messages, counted from the repository and read again after any change to its
 * rooms or messages.
 */
class ChatCounter(private val repo: ChatRoomRepo) {

    @Volatile
    private var unread: List<Message>? = null
    private val disposables = CompositeDisposable()

    init {
        disposables.add(repo.getDataChangedObservable().subscribe { unread = null })
        disposables.add(repo.onRoomReadObservable.subscribe { unread = null })
    }

    private fun unreadMessages(): List<Message> =
            unread ?: repo.getUnreadMessagesAllChatRooms().blockingGet().also { unread = it }

    fun getNumberOfUnreadMessagesForChat(chatId: Long): Int = unreadMessages().count { it.chatId == chatId }

    fun getNumberOfUnreadMessages(): Int = unreadMessages().size

    fun getNumberOfChatsWithUnreadMessages(): Int = unreadMessages().map { it.chatId }.distinct().size

    /** Unread messages in conference (collab) rooms. */
    fun getNumberOfUnreadCollabMessages(): Int {
        val collabRooms = repo.getAllChatRooms().blockingGet().filter { it.isCollab }.map { it.id }
        return unreadMessages().count { it.chatId in collabRooms }
    }

    fun destroy() {
        disposables.dispose()
    }
}
