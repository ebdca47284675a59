package com.lanvino.common.controller.calllog.db

/**
 * How a logged call went. Voicemail and conference calls are outgoing calls to the voicemail
 * number or to a conference.
 */
enum class CallType {
    INCOMING,
    OUTGOING,
    /**
     * Only MISSED entries are counted as unread by the call log.
     */
    MISSED,
    VOICE_MAIL,
    CONFERENCE
}
