package com.lanvino.common.controller.im.refactoring.roomdb

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message

/**
 * One owner's chat rooms and their messages.
 */
@Database(entities = [ChatRoom::class, Message::class], version = 1, exportSchema = false)
@TypeConverters(ImConverters::class)
abstract class ImProviderDb : RoomDatabase() {
    abstract fun getChatRoomDao(): ChatRoomDao
}
