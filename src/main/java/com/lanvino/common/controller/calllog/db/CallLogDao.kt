/*
 * Room queries over the call_log table: listing newest first, finding the last call of a type,
 * counting and marking unread calls, inserting and deleting; CallType columns go through
 * CallLogConverters.
 */
package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.TypeConverters

@Dao
@TypeConverters(CallLogConverters::class)
interface CallLogDao {

    /**
     * Entries with the same date are ordered by id, so the one inserted later comes first.
     */
    @Query("SELECT * FROM call_log ORDER BY date DESC, id DESC")
    fun getAll(): List<CallLogEntity>

    @Query("SELECT * FROM call_log WHERE callType = :type ORDER BY date DESC, id DESC LIMIT 1")
    fun getLast(type: CallType): CallLogEntity?

    @Query("SELECT COUNT(*) FROM call_log WHERE callType = :type AND isRead = 0")
    fun countUnread(type: CallType): Int

    /**
     * Marks every unread entry read, whatever its call type, and returns how many rows changed.
     */
    @Query("UPDATE call_log SET isRead = 1 WHERE isRead = 0")
    fun markAllRead(): Int

    @Insert
    fun insert(entity: CallLogEntity): Long

    @Query("DELETE FROM call_log")
    fun deleteAll()

    @Query("DELETE FROM call_log WHERE callType = :type")
    fun delete(type: CallType)

    @Delete
    fun delete(entities: List<CallLogEntity>)
}
