package com.lanvino.common.controller.im.refactoring.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData

/**
 * One owner's conversations and instant messages, beside the chat rooms' ImProviderDb.
 */
@Database(entities = [ImConversationData::class, InstantMessageData::class], version = 1, exportSchema = false)
abstract class ImDb : RoomDatabase() {
    /**
     * Changing either entity needs the version raised and a migration, or Room fails when the
     * database opens.
     */
    abstract fun getImDao(): ImDao
}
