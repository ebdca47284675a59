/*
 * Holds a value that may be absent, built only by the factory methods since the constructor is
 * private; callers check hasValue before reading value.
 */
package com.lanvino.common.util

class Optional<T> private constructor(private val mInnerValue: T?,
                                      val hasValue: Boolean) {

    companion object {
        @JvmStatic
        fun <T> fromNullable(value: T?): Optional<T> {
            return if (value == null)
                missing<T>()
            else
                Optional<T>(value, true)
        }

        @JvmStatic
        fun <T> missing(): Optional<T> {
            return Optional<T>(null, false)
        }

        @JvmStatic
        fun <T : Any> strict(value: T): Optional<T> {
            return Optional<T>(value, true)
        }
    }

    val value: T
        get() {
            // Throws IllegalStateException for a missing instance; every factory that sets
            // hasValue to true stores a non-null value.
            if (mInnerValue == null) throw IllegalStateException()
            else return mInnerValue
        }

    override fun toString(): String {
        return if (hasValue) mInnerValue.toString() else "missing"
    }
}
