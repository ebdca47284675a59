/*
 * Turns one group chat new-message event into a stored Message in the chat room repository. It
 * first builds a millisecond time and looks up the chat's key; events for chats with no key are
 * dropped. Ids listed in alreadySavedMessages are skipped. Messages whose nickname matches this
 * account are stored as sent and read. All other messages get a box type and read state from the
 * room's read marker and collab flag.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.text.TextUtils
import android.util.Log

import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import com.lanvino.common.controller.im.refactoring.roomdb.entities.MessageReadState
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

// Stores an incoming group chat message, unless it was already saved when it was sent from here.
internal class OnMultiUserChatNewMessage(private val handler: ChatRoomApiImplHandler, private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent, private val chat: XmppMultiUserChat) : Runnable {

    override fun run() {
        // Seconds are scaled to milliseconds and the sub-second part is added: timestamp 5 with
        // millisecond 250 gives 5250.
        val msgTime = msg.timestamp * 1000 + msg.millisecond
        val chatKey = handler.chatRoomApi.cache.getChatKeyByChat(chat)
        if (chatKey != null) {
            val accountName = chat.api.account.settings.username
            val accountDomain = chat.api.account.settings.domain
            val nick = msg.nickname
            // A bare nickname gets the account's domain appended so it can be compared with the
            // full account address below: nick "bob" with domain "d" becomes "bob@d".
            val fromName = if (!nick.contains("@")) "$nick@$accountDomain" else nick
            Log.d(handler.chatRoomApi.TAG, "onMultiUserChatNewMessage: $chatKey")

            // The read marker is 0 when the account has no sync API or the room has no marker, so
            // no message with a non-negative time counts as viewed.
            val readMarker =
                handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]?.getLastViewedMessageTimeInMs(
                    chatKey
                ) ?: 0L
            // The comparison is strict, so a message stamped exactly at the marker stays unviewed.
            val viewed = msgTime < readMarker

            // The id is removed on its first match, so only one event per saved id is skipped and
            // a later event with the same id is stored.
            if (handler.chatRoomApi.alreadySavedMessages.contains(msg.messageId)) {
                handler.chatRoomApi.alreadySavedMessages.remove(msg.messageId)
            } else if (TextUtils.equals(nick, accountName) ||
                TextUtils.equals(fromName, "$accountName@$accountDomain")
            ) { //is from me
                // With no room for this key, nothing is stored.
                handler.chatRoomApi.chatRoomRepo.getRoomByRoomKey(chatKey)?.apply {
                    handler.chatRoomApi.chatRoomRepo.addMessage(
                        Message(
                            0L,
                            id,
                            InstantMessageData.STATUS_SENT,
                            msgTime,
                            msgTime,
                            msg.plain,
                            msg.messageId,
                            readState = MessageReadState.READ,
                            displayName = fromName
                        )
                    )
                }
            } else { // is not from me

                val isCollab = handler.chatRoomApi.cache.isCollab(chatKey)

                // box type: viewed on another device, unviewed in a collab room, or plain incoming
                val boxType = when {
                    // The `when` takes the first true branch, so a viewed message in a collab room
                    // gets 11, not 12.
                    viewed -> 11
                    !viewed && isCollab -> 12
                    else -> InstantMessageData.STATUS_INCOMING
                }


                // A missing room ends run without storing anything.
                val room = handler.chatRoomApi.chatRoomRepo.getRoomByRoomKey(chatKey) ?: return
                val msgTmp = Message(
                    0L,
                    room.id,
                    boxType,
                    msgTime,
                    msgTime,
                    msg.plain,
                    msg.messageId,
                    readState = if (viewed) MessageReadState.READ else MessageReadState.UNREAD_NOT_SWIPED,
                    displayName = fromName
                )

                handler.chatRoomApi.chatRoomRepo.addMessage(msgTmp)
            }
        }
    }
}
