package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.text.format.DateUtils
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message

/**
 * One row of the conversation screen: a one-to-one or chat-room message, or a date divider. Rows
 * sort by time; on the same time a divider comes first, then the lower id.
 */
class MessageListItemData private constructor(
    val id: Long,
    val conversationId: Long,
    val message: String,
    val time: Long,
    val modTime: Long,
    val status: Int,
    val isRead: Boolean,
    val isRoom: Boolean,
    /** The sender's address in a chat room; empty for one-to-one messages. */
    val jid: String,
    val displayName: String,
    val filePath: String,
    val msgType: Int
) : Comparable<MessageListItemData> {

    var deleted = false
    var selected = false
    /** The row that this updated row replaced in the list. */
    var oldMessage: MessageListItemData? = null

    /**
     * One-to-one messages carry no separate modification time, so the message time is used for
     * both.
     */
    constructor(message: InstantMessageData, context: Context) : this(
        message.id, message.conversationId, message.message, message.time, message.time,
        message.status, message.isRead, false, "", "", message.filePath, typeOf(message.status)
    )

    constructor(message: Message, context: Context) : this(
        message.id, message.chatId, message.body, message.creationTime, message.modTime,
        message.status, message.isRead, true, message.from, message.displayName, "", typeOf(message.status)
    )

    val isOutgoing: Boolean
        get() = msgType == TYPE_OUTGOING || (msgType == TYPE_FILE_TRANSFER && (status and 0xFF) == InstantMessageData.TRANSFER_OUTGOING)

    val isIncoming: Boolean
        get() = msgType == TYPE_INCOMING || (msgType == TYPE_FILE_TRANSFER && (status and 0xFF) == InstantMessageData.TRANSFER_INCOMING)

    val isLocal: Boolean
        get() = msgType == TYPE_LOCAL

    val isDateDivider: Boolean
        get() = msgType == TYPE_DATE_DIVIDER

    /** A running file transfer's percentage: the SDK reports no progress, so it stays at 0. */
    val fileTransferProgress: Int
        get() = 0

    override fun compareTo(other: MessageListItemData): Int {
        if (time != other.time) return time.compareTo(other.time)
        // A divider sorts before a message with the same time, so one at the exact start of the
        // day stays below its divider.
        if (isDateDivider != other.isDateDivider) return if (isDateDivider) -1 else 1
        return id.compareTo(other.id)
    }

    companion object {
        const val TYPE_INCOMING = 1
        const val TYPE_OUTGOING = 2
        const val TYPE_LOCAL = 3
        const val TYPE_FILE_TRANSFER = 4
        const val TYPE_DATE_DIVIDER = 5

        private fun typeOf(status: Int): Int = when {
            // Checked first, so any bit in 0xF00 makes a file transfer whatever the rest of the
            // status; 0x101 is a transfer.
            status and 0xF00 != 0 -> TYPE_FILE_TRANSFER
            status == InstantMessageData.STATUS_LOCAL -> TYPE_LOCAL
            // Statuses at or above STATUS_INCOMING are incoming; lower ones, except STATUS_LOCAL,
            // are outgoing.
            status >= InstantMessageData.STATUS_INCOMING -> TYPE_INCOMING
            else -> TYPE_OUTGOING
        }

        /** A divider for the local day that starts at [day]; its id is the day too. */
        @JvmStatic
        fun buildDateDivider(day: Long, context: Context): MessageListItemData {
            val text = DateUtils.formatDateTime(context, day, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
            // A divider has conversation id -1, status 0, and is always read.
            return MessageListItemData(day, -1, text, day, day, 0, true, false, "", "", "", TYPE_DATE_DIVIDER)
        }
    }
}
