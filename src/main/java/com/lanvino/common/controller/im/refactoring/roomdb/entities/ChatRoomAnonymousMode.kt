package com.lanvino.common.controller.im.refactoring.roomdb.entities

/**
 * Who may see the members' real addresses, with the value the XMPP room configuration uses.
 */
enum class ChatRoomAnonymousMode(val intValue: Int) {
    NON_ANONYMOUS(0),
    SEMI_ANONYMOUS(1),
    FULL_ANONYMOUS(2)
}
