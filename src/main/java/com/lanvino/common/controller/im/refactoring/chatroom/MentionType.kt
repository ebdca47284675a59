/*
 * The kinds a Mention can be; a Mention is BUDDY when no kind is given.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

enum class MentionType {
    HARDCODED,
    BUDDY,
    BUDDY_AMBIGUOUS
}
