package com.lanvino.common.controller.im.refactoring.roomdb

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import com.lanvino.common.controller.im.refactoring.roomdb.entities.MessageReadState
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
abstract class ChatRoomDao {

    @Query("SELECT * FROM chat_rooms")
    abstract fun getAllRooms(): Single<List<ChatRoom>>

    fun getAllPrivateChatRooms(): Single<List<ChatRoom>> = getRoomsByPublic(false)

    @Query("SELECT * FROM chat_rooms WHERE publicRoom = :publicRoom")
    abstract fun getRoomsByPublic(publicRoom: Boolean): Single<List<ChatRoom>>

    @Query("SELECT * FROM chat_rooms WHERE chatKey = :key LIMIT 1")
    abstract fun getRoomByRoomKey(key: String): ChatRoom?

    @Query("SELECT * FROM chat_rooms WHERE id = :id")
    abstract fun getRoom(id: Long): ChatRoom?

    @Insert
    abstract fun insertRoom(chatRoom: ChatRoom): Long

    @Update
    abstract fun updateChatRoom(chatRoom: ChatRoom)

    @Delete
    abstract fun deleteRoom(chatRoom: ChatRoom)

    @Query("UPDATE chat_rooms SET modTime = :time WHERE id = :chatId")
    abstract fun updateChatTime(time: Long, chatId: Long)

    @Query("DELETE FROM messages WHERE chatId = :chatId")
    abstract fun deleteMessagesForChatRoom(chatId: Long)

    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY creationTime DESC LIMIT 1")
    abstract fun getLastMessageForChatRoom(chatId: Long): Maybe<Message>

    fun getUnreadMessagesAllChatRooms(): Single<List<Message>> = getMessagesNotInState(MessageReadState.READ)

    @Query("SELECT * FROM messages WHERE readState != :state ORDER BY creationTime")
    abstract fun getMessagesNotInState(state: MessageReadState): Single<List<Message>>

    fun getUnreadNotSwipedMessages(): Single<List<Message>> = getMessagesInState(MessageReadState.UNREAD_NOT_SWIPED)

    @Query("SELECT * FROM messages WHERE readState = :state ORDER BY creationTime")
    abstract fun getMessagesInState(state: MessageReadState): Single<List<Message>>

    fun getUnreadMessagesForChatRoom(chatId: Long): Single<List<Message>> =
            getMessagesForChatNotInState(chatId, MessageReadState.READ)

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND readState != :state ORDER BY creationTime")
    abstract fun getMessagesForChatNotInState(chatId: Long, state: MessageReadState): Single<List<Message>>

    @Query("SELECT * FROM messages WHERE externalId = :externalId LIMIT 1")
    abstract fun getMessageByExternalId(externalId: String): Message?

    @Query("SELECT * FROM messages WHERE id = :id")
    abstract fun getMessageById(id: Long): Single<Message>

    @Insert
    abstract fun insertMessage(message: Message): Long

    @Insert
    abstract fun insertMessages(messages: List<Message>): List<Long>

    @Update
    abstract fun updateMessages(messages: List<Message>): Int

    @Delete
    abstract fun deleteMessages(messages: List<Message>)

    fun markRead(ids: List<Long>) = setReadState(ids, MessageReadState.READ)

    @Query("UPDATE messages SET readState = :state WHERE id IN (:ids)")
    abstract fun setReadState(ids: List<Long>, state: MessageReadState)

    fun markReadChatRoom(chatId: Long) = setReadStateForChat(chatId, MessageReadState.READ)

    @Query("UPDATE messages SET readState = :state WHERE chatId = :chatId")
    abstract fun setReadStateForChat(chatId: Long, state: MessageReadState)

    /** The newest messages first, a page of [limit] after skipping [offset]. */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY creationTime DESC LIMIT :limit OFFSET :offset")
    abstract fun getNMessageWithOffsetForChat(chatId: Long, offset: Int, limit: Int): List<Message>

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND body LIKE '%' || :filter || '%' ORDER BY creationTime DESC LIMIT :limit OFFSET :offset")
    abstract fun getFilteredMessagesWithOffsetForChat(chatId: Long, offset: Int, limit: Int, filter: String): MutableList<Message>
}
