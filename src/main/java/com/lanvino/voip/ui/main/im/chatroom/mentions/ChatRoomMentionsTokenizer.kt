/*
 * Tells a MultiAutoCompleteTextView which text to complete: the token runs from the last "@"
 * before the cursor up to the next space, so the "@" stays in the query the adapter's filter
 * requires. After a suggestion is chosen, terminateToken appends a space, keeping any spans.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.widget.MultiAutoCompleteTextView

class ChatRoomMentionsTokenizer : MultiAutoCompleteTextView.Tokenizer {

    override fun findTokenStart(text: CharSequence, cursor: Int): Int {
        /*
         * find most recent @ before 'cursor'
         */

        val startIndex = text.subSequence(0, cursor).indexOfLast { it == '@' }
        // With no "@" before the cursor the token is empty; for "hi @an" with cursor 6 the token
        // starts at 3.
        return if (startIndex == -1) cursor else startIndex
    }

    override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
        /*
         * keep adding text until space is reached, or end of entire text
         */

        var testCursor = cursor

        val length = text.length

        // Scans forward from the cursor and stops at the first space, or returns the text length
        // if there is none.
        while (testCursor < length) {
            if (text[testCursor] == ' ') {
                return testCursor
            } else {
                testCursor++
            }
        }

        return length
    }

    override fun terminateToken(text: CharSequence): CharSequence {
        // Spans are copied onto the new string so styling of the chosen completion survives; the
        // trailing space ends the token for later findTokenEnd calls.
        if (text is Spanned) {
            val sp = SpannableString(text.toString() + " ")
            TextUtils.copySpansFrom(text, 0, text.length, Any::class.java, sp, 0)
            return sp
        } else {
            return "$text "
        }
    }
}
