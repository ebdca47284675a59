package com.lanvino.common.controller.im.util

import android.text.Html
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import kotlin.math.abs

/**
 * Collection of helper function(s)
 * Aimed to reduce duplicated code (if any),
 * or make other code more readable (if can)
 */
object ImHelper {

    /**
     * Converts [incomingMessage] depending on [contentType]
     */
    fun processIncomingMessage(incomingMessage: String?, contentType: String?): String {
        return if (incomingMessage.isNullOrEmpty()) {
            ""
        } else {
            // The content type is compared ignoring case, so "TEXT/HTML" is also parsed as HTML.
            if (contentType.equals("text/html", true)) {
                // "<br/>"-s are not removed, but \n used instead
                Html.fromHtml(incomingMessage).toString()
            } else {
                incomingMessage ?: ""
            }
        }
    }

    /**
     * Checks whether there is 'duplicate' of this message,
     * by comparing message and time received (if difference was less than 200 milliseconds)
     * Two null messages count as duplicates, a single null one does not
     * @return true, if [message1] and [message2] are duplicates
     */
    fun isDuplicate(message1: InstantMessageData?, message2: InstantMessageData?) : Boolean {
        return if (message1 == null && message2 == null) {
            true
        } else if (message1 == null || message2 == null) {
            false
        } else {
            // Both the text and a receive time less than 200 ms apart must match; 1000 and 1199
            // count as duplicates, 1000 and 1200 do not.
            message1.message == message2.message && abs(message1.time - message2.time) < 200
        }
    }
}
