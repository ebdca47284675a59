package com.lanvino.common.controller.im.refactoring.chatroom

import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message

/**
 * Tells whether a room message mentions the room's own account, as "@user" with the account's
 * user name.
 */
object LoggedInUserMentionDetector {
    @JvmStatic
    fun isLoggedInUserMentioned(message: Message, chatRoom: ChatRoom): Boolean {
        // Only the user part of the room's account is compared, so the domain never has to appear
        // in the text.
        val user = ImpsUtils.removeDomainFromAddress(chatRoom.accountId)
        return MentionsFinder.findMentions(message.body).any {
            // start + 1 skips the '@'. For "hi @Bob" with start 3 and length 4 this compares "Bob"
            // to the user name, ignoring case.
            message.body.substring(it.start + 1, it.start + it.length).equals(user, ignoreCase = true)
        }
    }
}
