/*
 * Holds one joined room's stored fields and decides whether a chat key refers to the same room.
 */
package com.lanvino.common.controller.im.refactoring.chatroom.joinedroom

import com.lanvino.common.controller.im.ImpsUtils

data class JoinedRoomData(var roomId: String = "",
                          var roomCreator: String = "",
                          var joinTime: Long = 0,
                          var lastViewed: Long = 0,
                          var roomName: String = "") {

    fun hasSameChatKey(chatKey: String): Boolean {
        // Domains are stripped only when exactly one id has "@", so "a@x" against "a@y" is
        // compared whole and does not match.
        return if (roomId.contains("@") xor chatKey.contains("@")) { // one of them has domain but not both
            ImpsUtils.removeDomainFromAddress(roomId) == ImpsUtils.removeDomainFromAddress(chatKey)
        } else roomId == chatKey
    }

}
