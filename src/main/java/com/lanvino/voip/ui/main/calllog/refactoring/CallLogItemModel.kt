package com.lanvino.voip.ui.main.calllog.refactoring

/**
 * A row of the call log list: a group of calls with one number, or one call of an expanded group.
 */
abstract class CallLogItemModel {
    abstract val id: String
    /**
     * Tells a group row apart from the row of a single call.
     */
    abstract val isGroup: Boolean
}
