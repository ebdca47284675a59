package com.lanvino.common.controller.im.refactoring.roomdb

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.Subject

/**
 * The owner's stored chat rooms and messages, and the in-memory list of rooms the server offers.
 */
interface ChatRoomRepo {
    val onRoomAddedObservable: Subject<List<ChatRoom>>
    val onRoomUpdatedObservable: Subject<List<ChatRoom>>
    val onRoomReadObservable: Subject<List<ChatRoom>>
    val onRoomDeletedObservable: Subject<List<ChatRoom>>
    val onMessagesUpdatedObservable: Subject<List<Message>>
    val onMessagesAddedObservable: Subject<List<Message>>
    val onMessagesRemovedObservable: Subject<List<Message>>
    val onMessagesReadObservable: Subject<List<Message>>
    val onServerRoomListChangedObservable: Subject<List<LocalRoomInfo>>

    fun getAllChatRooms(): Single<List<ChatRoom>>
    fun getRoomByRoomKey(key: String): ChatRoom?
    fun getChatRoom(id: Long): ChatRoom?
    fun getChatRoomByChatKey(roomKey: String): ChatRoom?
    /** Emits ChatRoomRepoImpl.MESSAGES_CHANGED or CHAT_ROOMS_CHANGED on each change. */
    fun getDataChangedObservable(): Observable<Int>
    fun addChatRoom(chatRoom: ChatRoom): Long
    fun updateChatRoom(chatRoom: ChatRoom)
    fun deleteChatRoom(chatRoom: ChatRoom)
    fun getLastMessageForChatRoom(id: Long): Maybe<Message>
    fun getNumberOfUnreadMessagesForChatRoom(id: Long): Int
    fun getNumberOfUnreadMessages(): Int
    fun getNumberOfChatsWithUnreadMessages(): Int
    fun getNumberOfUnreadCollabMessages(): Int
    fun getUnreadMessagesAllChatRooms(): Single<List<Message>>
    fun getUnreadMessagesNotSwipedAllChatRooms(): Single<List<Message>>
    fun getUnreadMessagesForChatRoom(id: Long): Single<List<Message>>
    fun changeOwner(owner: String)
    fun addMessage(message: Message)
    fun addMessages(messages: List<Message>)
    fun updateMessages(messages: List<Message>): Int
    fun deleteMessages(messages: List<Message>)
    fun markRead(messages: List<Message>)
    fun markReadChatRoom(chatRoomId: Long)
    fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int): List<Message>
    fun getMessageById(id: Long): Single<Message>
    fun addRoomInfo(info: LocalRoomInfo)
    fun getRoomInfoByJid(jid: String): LocalRoomInfo?
    fun removeRoomInfoWithJid(jid: String)
    fun updateRoomInfo(info: LocalRoomInfo)
    fun replaceRoomInfos(infos: List<LocalRoomInfo>)
    fun removeRoomInfosForAcc(accId: String)
    fun roomNameInTheList(name: String): Boolean
    fun getServerRoomList(query: String): MutableList<LocalRoomInfo>
    fun getAllPrivateChatRooms(): Single<List<ChatRoom>>
    fun getFilteredMessagesWithOffsetForChat(id: Long, offset: Int, limit: Int, filter: String): MutableList<Message>
    fun destroy()
}
