package com.lanvino.common.uiframework.helpers

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Emits when the user opens a quick response to a ringing call, so the call's notification
 * stops ringing and leaves the screen free.
 */
object QuickRensponseActive {

    /**
     * Serialized so that emitters on different threads never call onNext at the same time.
     */
    val observable: Subject<Any> = PublishSubject.create<Any>().toSerialized()
}
