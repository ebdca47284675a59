package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverters

/**
 * One call of the call log: the far side (number, its domain and display name), the account that
 * made or got it, when it started and how many seconds it was answered for. A missed call stays
 * unread until the log's missed calls are marked read.
 */
@Entity(tableName = "call_log")
@TypeConverters(CallLogConverters::class)
data class CallLogEntity(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var number: String = "",
    var callType: CallType = CallType.MISSED,
    var date: Long = 0,
    var duration: Int = 0,
    var isVisible: Boolean = true,
    var provisioningUser: String = "",
    var accountId: Int = -1,
    var userName: String = "",
    var domain: String = "",
    var fromDomain: String = "",
    var fromDisplay: String = "",
    var recordFileName: String = "",
    var forwardTo: String = "",
    /** whether the call was a conference this side hosted */
    var collabUrl: Boolean = false,
    var externalId: String = "",
    var isRead: Boolean = false
)
