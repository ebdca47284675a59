package com.lanvino.common.controller.im.refactoring.chatroom

/**
 * An SDK error for a room: its key, the error type (0..9, see ChatRoomApiImpl.getErrorDescFromType)
 * and the server's text.
 */
data class ChatRoomErrorEvent(val chatKey: String, val type: Int, val error: String)
