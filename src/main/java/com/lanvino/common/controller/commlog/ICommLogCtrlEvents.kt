package com.lanvino.common.controller.commlog

import com.lanvino.common.controller.calllog.CallLogApi

/**
 * A comm log's calls: the call log's API, and the missed calls as the older callers read them.
 */
interface ICommLogCtrlEvents {

    val api: CallLogApi

    /** the newest missed call, null when there is none */
    val lastMissedCall: CallLogDataObject?

    /** the unread missed calls */
    val missedCallCount: Int

    /**
     * Marks the missed calls read. missedCallCount counts only the unread ones.
     */
    fun markAllRead()
}
