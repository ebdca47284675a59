package com.lanvino.common.controller.im.refactoring.roomdb.entities

/**
 * Possible states of a chat room.
 */
enum class ChatRoomState {
    /**
     * Chat room is active
     */
    ACTIVE,

    /**
     * User left chat room
     */
    LEFT
}
