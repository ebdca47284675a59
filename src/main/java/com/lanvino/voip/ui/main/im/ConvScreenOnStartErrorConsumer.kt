/*
 * Stateless RxJava error consumer that passes every throwable to CrashInDebug under the
 * conversation screen's tag.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

internal object ConvScreenOnStartErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashInDebug.with(ConvScreen.TAG, throwable)
    }
}
