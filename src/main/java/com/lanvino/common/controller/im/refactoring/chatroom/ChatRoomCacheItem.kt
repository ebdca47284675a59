package com.lanvino.common.controller.im.refactoring.chatroom

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.counterpath.sdk.XmppMultiUserChat

/**
 * One SDK chat the API knows of, with the room key it stands for, its join state and, until the
 * room is stored, the room built for it.
 */
class ChatRoomCacheItem(
    val xmppChat: XmppMultiUserChat,
    jid: String,
    var bookmarked: Boolean = false,
    var isCollab: Boolean = false,
    var state: ChatRoomCacheState = ChatRoomCacheState.NOT_IN_CHAT_ROOM,
    notSavedChatRoom: ChatRoom? = null
) {
    /**
     * Starts as the given jid, but it is a var, so a room can be rekeyed after the item is made.
     */
    var chatKey: String = jid
    var notSavedchatRoom: ChatRoom? = notSavedChatRoom
    /**
     * Kept apart from state and false for every new item, whatever state it was created with.
     */
    var ready: Boolean = false

    override fun toString(): String = "$chatKey ($state)"
}
