package com.lanvino.common.controller.im.refactoring.roomdb.entities

/**
 * Which messages of a room notify: all of them, those that mention the user, or none.
 */
enum class ChatRoomNotificationLevel {
    ALL,
    MENTIONS,
    MUTE
}
