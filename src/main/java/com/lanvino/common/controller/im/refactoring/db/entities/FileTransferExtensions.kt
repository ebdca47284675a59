package com.lanvino.common.controller.im.refactoring.db.entities

import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData.STATUS_LOCAL
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData.TRANSFER_DONE
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData.TRANSFER_DONE_IMAGE
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData.TRANSFER_INCOMING
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData.TRANSFER_IN_PROGRESS
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData.TRANSFER_WAITING
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import java.io.File

/** The transfer state of the status (TRANSFER_WAITING ... TRANSFER_FAILED), 0 for a text message. */
val InstantMessageData.transferState: Int
    get() = status and 0xF00

/**
 * Text statuses (1 to 20) are all below 0x100, so their state is 0. For 0x411, 0x411 and 0xF00 is
 * 0x400, TRANSFER_DONE_IMAGE.
 */
fun isTransfer(message: InstantMessageData): Boolean = message.transferState != 0

/**
 * The low byte is the direction: 0x411 and 0xFF is 0x11, incoming.
 */
fun isIncomingTransfer(message: InstantMessageData): Boolean =
        isTransfer(message) && (message.status and 0xFF) == TRANSFER_INCOMING

/**
 * An outgoing transfer that waits for the other side's answer is not counted.
 */
fun isWaitingForUserPrompt(message: InstantMessageData): Boolean =
        isIncomingTransfer(message) && message.transferState == TRANSFER_WAITING

/**
 * True in either direction.
 */
fun isInProgress(message: InstantMessageData): Boolean = message.transferState == TRANSFER_IN_PROGRESS

/** An offered file still waits for the user's answer, whether or not the message was seen. */
fun isFileTransferUnread(message: InstantMessageData): Boolean = isWaitingForUserPrompt(message)

/**
 * Only an exact 20 counts.
 */
fun isJoinedLeavedLocalMessage(message: InstantMessageData): Boolean = message.status == STATUS_LOCAL

/**
 * Changes only this object. The stored row changes once it is saved, for example through
 * ImDao.updateMessages.
 */
fun InstantMessageData.markRead() {
    isRead = true
}

/** A finished transfer whose file is still there can be sent on. */
fun InstantMessageData.isTransferValidForForwarding(): Boolean =
        (transferState == TRANSFER_DONE || transferState == TRANSFER_DONE_IMAGE) && File(filePath).isFile

// The same checks on a message as the conversation screen and the notifications list it.
fun isTransfer(message: MessageListItemData): Boolean = (message.status and 0xF00) != 0

/**
 * Must apply the same masks as the InstantMessageData versions above; change both together.
 */
fun isWaitingForUserPrompt(message: MessageListItemData): Boolean =
        isTransfer(message) && (message.status and 0xFF) == TRANSFER_INCOMING && (message.status and 0xF00) == TRANSFER_WAITING

fun isInProgress(message: MessageListItemData): Boolean = (message.status and 0xF00) == TRANSFER_IN_PROGRESS

fun isFileTransferUnread(message: MessageListItemData): Boolean = isWaitingForUserPrompt(message)

fun isJoinedLeavedLocalMessage(message: MessageListItemData): Boolean = message.status == STATUS_LOCAL
