package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

/**
 * Error handler for the conversation list's contact lookups, passing every throwable to the debug
 * crash helper.
 */
internal object ContactLookupErrorConsumer : Consumer<Throwable> {
    /**
     * Reported under ConversationListDataProvider's tag, not this object's own. Nothing is
     * rethrown here.
     */
    override fun accept(throwable: Throwable) {
        CrashInDebug.with(ConversationListDataProvider.TAG, throwable)
    }
}
