package com.lanvino.voip.ui.main.calllog.refactoring

import com.lanvino.common.controller.calllog.db.CallType

/**
 * One logged call, shown under its group; id is the call log entity's id.
 */
data class CallLogContentItem(override val id: String,
                              val callType: CallType,
                              val date: Long,
                              val durationSeconds: Int,
                              val remoteName: String,
                              val forwardedTo: String,
                              val recordFileName: String,
                              val recordExists: Boolean,
                              val hostedCollab: Boolean,
                              val externalId: String = ""
) : CallLogItemModel() {

    /**
     * Always false: this row is one call, never a group.
     */
    override val isGroup = false

    val isRecordInfoVisible get() = recordExists

    /** recordings stay in the app's own storage: there is nowhere else to save them */
    val isSaveButtonVisible = false

    /**
     * Only missed calls get the coloured date; every other call type keeps the normal one.
     */
    val isCallDateColored get() = callType == CallType.MISSED

    /**
     * A duration of zero seconds hides the duration field.
     */
    val isCallDurationVisible get() = durationSeconds > 0

    /**
     * An empty forwardedTo means the call was not forwarded, so no forwarding info is shown.
     */
    val isCallForwardedInfoVisible get() = forwardedTo.isNotEmpty()
}
