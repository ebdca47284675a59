/*
 * Callback that receives a participant's match: its key, name and photo.
 */
package com.lanvino.common.controller.collaboration.utils.matcher

interface OnParticipantMatchedListener {
    fun onParticipantMatched(matched: ParticipantMatch)
}
