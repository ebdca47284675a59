package com.lanvino.common.controller.im.refactoring.adapter

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.refactoring.chatroom.Mention

/**
 * A piece of a chat room message as it is shown: plain text, a hardcoded mention, or a mention of
 * a known buddy.
 */
abstract class PlainTextOrMentionChunk(val text: String) {

    class PlainText(text: String) : PlainTextOrMentionChunk(text)

    class HardcodedMention(text: String, val mention: Mention) : PlainTextOrMentionChunk(text)

    /**
     * Unlike HardcodedMention, this carries the matched buddy as well as where the mention sat.
     */
    class BuddyMention(text: String, val buddy: XmppBuddy, val mention: Mention) : PlainTextOrMentionChunk(text)
}
