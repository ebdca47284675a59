/*
 * Room queries over the conversations and messages tables of ImDb. Conversations are found by id,
 * participants or remote key and listed newest change first; messages are read by conversation,
 * page, status or read state, and changed in batches. Deleting a conversation row leaves its
 * messages, so deleteMessagesForConversation must be called for them too.
 */
package com.lanvino.common.controller.im.refactoring.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData

@Dao
abstract class ImDao {

    @Query("SELECT * FROM conversations")
    abstract fun getAllConversations(): List<ImConversationData>

    /**
     * Newest change first, as modTime is raised by updateModTime.
     */
    @Query("SELECT * FROM conversations ORDER BY modTime DESC")
    abstract fun getConversationsByModTime(): List<ImConversationData>

    @Query("SELECT * FROM conversations WHERE type IN (:types) ORDER BY modTime DESC")
    abstract fun getConversationsOfTypesByModTime(types: List<Int>): List<ImConversationData>

    /**
     * Conversations whose type is not in types, newest first, at most limit rows; with types
     * empty, every conversation qualifies.
     */
    @Query("SELECT * FROM conversations WHERE type NOT IN (:types) ORDER BY modTime DESC LIMIT :limit")
    abstract fun getConversationsNotOfTypesByModTime(types: List<Int>, limit: Int): List<ImConversationData>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM conversations WHERE id = :id")
    abstract fun getConversationById(id: Long): ImConversationData?

    @Query("SELECT * FROM conversations WHERE participants = :participants LIMIT 1")
    abstract fun getConversationByParticipants(participants: String): ImConversationData?

    @Query("SELECT * FROM conversations WHERE remoteKey = :remoteKey AND type = :type LIMIT 1")
    abstract fun getConversationByRemoteKeyAndType(remoteKey: String, type: Int): ImConversationData?

    @Insert
    abstract fun insertConversation(conversation: ImConversationData): Long

    /**
     * Returns the new row ids in the order of the list.
     */
    @Insert
    abstract fun insertConversations(conversations: List<ImConversationData>): List<Long>

    @Update
    abstract fun updateConversation(conversation: ImConversationData)

    @Delete
    abstract fun deleteConversation(conversation: ImConversationData)

    /**
     * Only moves modTime forward: with modTime 500, time 400 changes nothing and time 600 sets
     * 600, so a late, older event cannot make a conversation look stale.
     */
    @Query("UPDATE conversations SET modTime = :time WHERE id = :id AND modTime < :time")
    abstract fun updateModTime(id: Long, time: Long)

    @Query("UPDATE conversations SET unsentText = :text WHERE id = :id")
    abstract fun setUnsentText(id: Long, text: String)

    /**
     * Oldest first, unlike getMessagesPage.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY time")
    abstract fun getMessagesForConversation(conversationId: Long): List<InstantMessageData>

    /** The newest messages first, a page of [limit] after skipping [offset]. */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY time DESC LIMIT :limit OFFSET :offset")
    abstract fun getMessagesPage(conversationId: Long, limit: Int, offset: Int): List<InstantMessageData>

    /**
     * The newest message whose status differs from excludedStatus; passing STATUS_LOCAL (20) skips
     * the join and leave notices.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND status != :excludedStatus ORDER BY time DESC LIMIT 1")
    abstract fun getLastMessage(conversationId: Long, excludedStatus: Int): InstantMessageData?

    @Query("SELECT * FROM messages ORDER BY id DESC LIMIT 1")
    abstract fun getLastAddedMessage(): InstantMessageData?

    @Query("SELECT * FROM messages WHERE id = :id")
    abstract fun getMessageById(id: Long): InstantMessageData?

    @Query("SELECT * FROM messages WHERE externalId = :externalId LIMIT 1")
    abstract fun getMessageByExternalId(externalId: String): InstantMessageData?

    @Query("SELECT * FROM messages WHERE status IN (:statuses)")
    abstract fun getMessagesWithStatus(statuses: List<Int>): List<InstantMessageData>

    /**
     * Room stores booleans as 0 and 1, so read = 0 means unread.
     */
    @Query("SELECT * FROM messages WHERE read = 0 ORDER BY time")
    abstract fun getUnreadMessages(): List<InstantMessageData>

    /**
     * Unread messages not yet swiped away, oldest first.
     */
    @Query("SELECT * FROM messages WHERE read = 0 AND swiped = 0 ORDER BY time")
    abstract fun getUnreadNotSwipedMessages(): List<InstantMessageData>

    @Query("SELECT * FROM messages WHERE read = 0 AND conversationId = :conversationId ORDER BY time")
    abstract fun getUnreadMessagesForConversation(conversationId: Long): List<InstantMessageData>

    /**
     * Unread messages of conversations of the given types, oldest first, found through the
     * conversation each message belongs to.
     */
    @Query("SELECT messages.* FROM messages JOIN conversations ON messages.conversationId = conversations.id WHERE messages.read = 0 AND conversations.type IN (:types) ORDER BY messages.time")
    abstract fun getUnreadMessagesOfTypes(types: List<Int>): List<InstantMessageData>

    @Insert
    abstract fun insertMessage(message: InstantMessageData): Long

    @Insert
    abstract fun insertMessages(messages: List<InstantMessageData>): List<Long>

    /**
     * Rows are matched by their primary key id.
     */
    @Update
    abstract fun updateMessages(messages: List<InstantMessageData>)

    @Delete
    abstract fun deleteMessages(messages: List<InstantMessageData>)

    /**
     * Removes the messages only; the conversation row stays.
     */
    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    abstract fun deleteMessagesForConversation(conversationId: Long)

    /**
     * Sets read on the rows with these ids; ids with no row are ignored.
     */
    @Query("UPDATE messages SET read = 1 WHERE id IN (:ids)")
    abstract fun markRead(ids: List<Long>)
}
