/*
 * Checks how MentionsFinder picks @-mentions out of text.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import org.junit.Assert.assertEquals
import org.junit.Test

class MentionsFinderTest {

    @Test
    fun findsMentionsBetweenStopSigns() {
        // Each Mention is a start index and a length: "@bob" starts at 3 and spans 4, "@al" starts
        // at 10 and spans 3.
        assertEquals(listOf(Mention(3, 4), Mention(10, 3)), MentionsFinder.findMentions("hi @bob, (@al"))
    }

    @Test
    fun ignoresMidWordAndBareAt() {
        assertEquals(emptyList<Mention>(), MentionsFinder.findMentions("mail a@b.c or @ now @"))
    }
}
