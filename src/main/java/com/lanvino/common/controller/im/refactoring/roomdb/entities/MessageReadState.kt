package com.lanvino.common.controller.im.refactoring.roomdb.entities

/**
 * A message is read, unread, or unread with its notification swiped away.
 */
enum class MessageReadState {
    READ,
    UNREAD_NOT_SWIPED,
    UNREAD_SWIPED
}
