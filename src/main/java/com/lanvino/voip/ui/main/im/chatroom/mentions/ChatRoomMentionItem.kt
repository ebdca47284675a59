package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils

/**
 * One row of the mention suggestions: a room member or a known '@' word. Its text is what the
 * compose field puts in place of the typed '@' token, "@user" for a member, as mentions name the
 * user part of an address.
 */
data class ChatRoomMentionItem(val buddy: XmppBuddy?, val atItem: ChatRoomMentionAtItem?) {
    /**
     * A member wins over the '@' word. With neither set, atItem!! throws a NullPointerException.
     */
    override fun toString(): String = buddy?.let { "@" + ImpsUtils.removeDomainFromAddress(it.jid) } ?: atItem!!.atText
}
