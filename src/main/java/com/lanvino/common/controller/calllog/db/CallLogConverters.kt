/*
 * Room stores each CallType as its constant name and reads it back; a stored name that is not a
 * CallType makes valueOf throw.
 */
package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.TypeConverter

/**
 * Stores call types by name.
 */
class CallLogConverters {
    @TypeConverter
    fun fromCallType(type: CallType): String = type.name

    @TypeConverter
    fun toCallType(name: String): CallType = CallType.valueOf(name)
}
