package com.lanvino.voip

import android.widget.Filter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Robolectric filters lists on the calling thread; a device filters them on a worker thread and
 * publishes on the main thread. This shadow gives back the device's way, which the chat rooms'
 * database (it refuses the main thread) needs.
 */
@Implements(Filter::class)
class ShadowWorkerFilter {
    @RealObject
    private lateinit var realFilter: Filter

    @Implementation
    protected fun filter(constraint: CharSequence?, listener: Filter.FilterListener?) {
        reflector(FilterReflector::class.java, realFilter).filter(constraint, listener)
    }

    /**
     * Reflector view of Filter, used only to reach the real filter method.
     */
    @ForType(Filter::class)
    interface FilterReflector {
        @Direct
        fun filter(constraint: CharSequence?, listener: Filter.FilterListener?)
    }
}
