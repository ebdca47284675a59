package com.lanvino.common.controller.im.refactoring.chatroom

object MentionsFinder {

    /**
     * Character.getType returns an Int while the category constants are Bytes, so they are widened
     * here to let contains() compare them.
     */
    private val stopCategories = listOf(
            Character.UNASSIGNED,
            Character.ENCLOSING_MARK,
            Character.SPACE_SEPARATOR,
            Character.LINE_SEPARATOR,
            Character.PARAGRAPH_SEPARATOR,
            Character.CONTROL,
            Character.FORMAT,
            Character.PRIVATE_USE,
            Character.DASH_PUNCTUATION,
            Character.START_PUNCTUATION,
            Character.END_PUNCTUATION,
            Character.CONNECTOR_PUNCTUATION,
            Character.OTHER_PUNCTUATION,
            Character.INITIAL_QUOTE_PUNCTUATION,
            Character.FINAL_QUOTE_PUNCTUATION

    ).map(Byte::toInt)

    /**
     * Finds mentions: an '@' at the start of the text or after a stop sign, followed by a
     * non-stop sign, lasting until the next stop sign or the end of the text.
     */
    fun findMentions(text: String?): List<Mention> {
        if (text.isNullOrBlank()) {
            return emptyList()
        }
        val mentions = mutableListOf<Mention>()
        var startSubScopeSign: Int? = null
        // Indexes UTF-16 chars, so a surrogate pair is classified per half, and each half has type
        // SURROGATE, which is not a stop category.
        for (index in 0 until text.length) {
            when {
                // check if verified sign handled '@'
                text[index] == '@' -> {
                    when {
                        // if it's last char in whole message then we don't take care at all
                        index >= text.length - 1 -> Unit
                        // skip if next sign is a stop sign
                        stopCategories.contains(Character.getType(text[index + 1])) -> Unit
                        // An '@' at the very start opens a mention with no preceding stop sign
                        // needed.
                        index == 0 -> startSubScopeSign = index
                        // An '@' in mid-word, as in "a@b", is not a mention because the previous
                        // char is not a stop sign.
                        stopCategories.contains(Character.getType(text[index - 1])) -> startSubScopeSign = index
                    }
                }
                // check if verified sign handled stop sign
                stopCategories.contains(Character.getType(text[index])) -> {
                    // check if sub scope is mention
                    if (startSubScopeSign != null) {
                        // Length excludes the stop sign; for "hi @bob, x" the mention starts at 3
                        // with length 4, covering "@bob".
                        mentions.add(Mention(startSubScopeSign, index - startSubScopeSign))
                        // clean up to next mention
                        startSubScopeSign = null
                    }
                }
            }
        }
        // A mention running to the end of the text has no closing stop sign, so it is closed here;
        // "@al" yields start 0, length 3.
        if (startSubScopeSign != null) {
            mentions.add(Mention(startSubScopeSign, text.length - startSubScopeSign))
        }
        return mentions
    }

}
