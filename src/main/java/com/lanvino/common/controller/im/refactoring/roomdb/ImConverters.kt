package com.lanvino.common.controller.im.refactoring.roomdb

import android.arch.persistence.room.TypeConverter
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.refactoring.roomdb.entities.MessageReadState
import com.lanvino.common.util.im.ParticipantsSet

/**
 * Stores participant sets as their serialized keys and enums by name.
 */
class ImConverters {
    @TypeConverter
    fun fromParticipants(set: ParticipantsSet): String = set.serializedParticipantKeys

    @TypeConverter
    fun toParticipants(keys: String): ParticipantsSet = ParticipantsSet(keys)

    @TypeConverter
    fun fromState(state: ChatRoomState): String = state.name

    @TypeConverter
    fun toState(name: String): ChatRoomState = ChatRoomState.valueOf(name)

    @TypeConverter
    fun fromAnonymousMode(mode: ChatRoomAnonymousMode): String = mode.name

    @TypeConverter
    fun toAnonymousMode(name: String): ChatRoomAnonymousMode = ChatRoomAnonymousMode.valueOf(name)

    @TypeConverter
    fun fromNotificationLevel(level: ChatRoomNotificationLevel): String = level.name

    @TypeConverter
    fun toNotificationLevel(name: String): ChatRoomNotificationLevel = ChatRoomNotificationLevel.valueOf(name)

    @TypeConverter
    fun fromReadState(state: MessageReadState): String = state.name

    @TypeConverter
    fun toReadState(name: String): MessageReadState = MessageReadState.valueOf(name)
}
