package com.lanvino.common.controller.im.refactoring.chatroom

/**
 * One mention found in a message text: it covers text.substring(start, start + length), the '@' included.
 */
data class Mention(val start: Int, val length: Int, val type: MentionType = MentionType.BUDDY)
