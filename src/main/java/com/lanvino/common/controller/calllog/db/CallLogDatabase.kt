/*
 * Room database holding only the call_log table, at schema version 1, reached through callLogDao.
 */
package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

@Database(entities = [CallLogEntity::class], version = 1, exportSchema = false)
abstract class CallLogDatabase : RoomDatabase() {
    abstract fun callLogDao(): CallLogDao
}
