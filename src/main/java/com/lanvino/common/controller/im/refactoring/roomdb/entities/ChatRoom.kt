package com.lanvino.common.controller.im.refactoring.roomdb.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters
import com.lanvino.common.controller.im.refactoring.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.refactoring.roomdb.ImConverters
import com.lanvino.common.util.im.ParticipantsSet
import java.util.Locale

// Words are assumed to be separated by a single space
fun String.getInitials(): String {
    // Splitting on single spaces keeps empty tokens for repeated spaces, so "Ann  Lee" yields "A",
    // "", "L" and the result is "A".
    val nameTokens = trim().trimStart().split(" ").map { if (it.isNotEmpty()) it.first().toString() else it }
    return when (nameTokens.size) {
        0 -> ""
        1 -> if (nameTokens[0].isNotEmpty())
            nameTokens[0].uppercase(Locale.getDefault())
        else
            ""
        else -> (nameTokens[0] + nameTokens[1]).uppercase(Locale.getDefault())
    }
}

/**
 * A chat room this account has joined or created, as stored in the owner's IM database.
 * Times are in milliseconds.
 */
@Entity(tableName = "chat_rooms", indices = [Index(value = ["chatKey"])])
@TypeConverters(ImConverters::class)
data class ChatRoom(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var roomTypeId: Int = 0,
    var chatKey: String = "",
    var name: String = "",
    var description: String = "",
    var topic: String = "",
    var accountId: String = "",
    var owners: ParticipantsSet = ParticipantsSet(),
    var members: ParticipantsSet = ParticipantsSet(),
    var invited: ParticipantsSet = ParticipantsSet(),
    var roomCreator: String = "",
    var isUserOwner: Boolean = false,
    var publicRoom: Boolean = false,
    var isOpen: Boolean = false,
    var isModerated: Boolean = false,
    var anonymousMode: ChatRoomAnonymousMode = ChatRoomAnonymousMode.NON_ANONYMOUS,
    var state: ChatRoomState = ChatRoomState.ACTIVE,
    var notificationsLevel: ChatRoomNotificationLevel = ChatRoomNotificationLevel.ALL,
    var creationTime: Long = 0,
    var joinTime: Long = 0,
    var modTime: Long = 0,
    var lastViewedMessage: Long = 0
) {
    companion object {
        /** The room type of a conference (VCCS) chat. */
        const val COLLAB_ROOM_TYPE = 14
    }

    val joinTimeInSec: Long
        get() = joinTime / 1000

    val isCollab: Boolean
        get() = roomTypeId == COLLAB_ROOM_TYPE

    /**
     * The same room whether or not one of the two keys carries the domain.
     */
    fun hasSameChatKey(key: String): Boolean = JoinedRoomData(chatKey).hasSameChatKey(key)
}
