package com.lanvino.common.controller.im.refactoring.roomdb.entities

import org.junit.Assert.assertEquals
import org.junit.Test

class ChatRoomInitialsTest {

    @Test
    fun initialsOfRoomName() {
        // Takes the first letter of at most the first two words, upper-cased.
        assertEquals("AL", "ann lee smith".getInitials())
        assertEquals("A", "  ann ".getInitials())
        assertEquals("", "".getInitials())
        // words are assumed to be separated by a single space
        assertEquals("A", "Ann  Lee".getInitials())
    }
}
