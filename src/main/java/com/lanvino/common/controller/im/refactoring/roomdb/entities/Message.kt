package com.lanvino.common.controller.im.refactoring.roomdb.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters
import com.lanvino.common.controller.im.refactoring.roomdb.ImConverters

/**
 * A chat-room message. The status is the message box: 1 sending, 2 sent, 6 failed, 10 incoming,
 * 11 incoming seen elsewhere, 12 incoming in a collab room, 20 a local system message.
 */
@Entity(tableName = "messages", indices = [Index(value = ["chatId"]), Index(value = ["externalId"])])
@TypeConverters(ImConverters::class)
data class Message(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var chatId: Long = 0,
    var status: Int = 0,
    var creationTime: Long = 0,
    var modTime: Long = 0,
    var body: String = "",
    var externalId: String = "",
    var readState: MessageReadState = MessageReadState.UNREAD_NOT_SWIPED,
    var displayName: String = "",
    var from: String = ""
) {
    val isRead: Boolean
        get() = readState == MessageReadState.READ
}
