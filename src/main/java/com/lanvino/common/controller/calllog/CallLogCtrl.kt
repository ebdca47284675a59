/*
 * Opens the Room database named calllog when the controllers start, wraps its DAO in a CallLogApi,
 * and subscribes to the unread missed call count so each new count reaches observers as
 * onMissedCallListUpdated. At destroy it ends that subscription before closing the database. The
 * last missed call and the count are read synchronously, blocking the caller until the io
 * scheduler answers.
 */
package com.lanvino.common.controller.calllog

import android.arch.persistence.room.Room
import com.lanvino.common.controller.IController
import com.lanvino.common.controller.RCtrlBase
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.commlog.CallLogDataObject
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver
import com.lanvino.common.controller.settings.EAccountSetting
import io.reactivex.disposables.Disposable

/**
 * Keeps the call log's database from the controllers' start to their end, and gives its API;
 * its observers hear the count of unread missed calls.
 */
class CallLogCtrl(context: android.content.Context) : RCtrlBase<ICommLogCtrlObserver, CallLogCtrl>(context), ICommLogCtrlEvents {

    private lateinit var database: CallLogDatabase
    private var missedCalls: Disposable? = null

    override lateinit var api: CallLogApi
        private set

    override fun onStartCtrl(aController: IController) {
        super.onStartCtrl(aController)
        database = Room.databaseBuilder(context, CallLogDatabase::class.java, "calllog").build()
        api = CallLogApi(database.callLogDao())
        // The count emits at once and after each write through the API, skipping repeats, on the
        // io scheduler, so observers are called there, not on the main thread.
        missedCalls = api.getCountOfUnreadMissedCalls().subscribe { count -> notifyObserver { it.onMissedCallListUpdated(count) } }
    }

    override fun onDestroyCtrl() {
        // Disposed before the database closes, so no further count query is started against a
        // closed database.
        dispose(missedCalls)
        database.close()
    }

    override val lastMissedCall: CallLogDataObject?
        get() = api.getLast(CallType.MISSED).blockingGet()?.let {
            val account = controller.accountsCtrl.events.getAccount(it.accountId)
            // A missing account gives an empty nickname rather than failing.
            CallLogDataObject(it.date, "", it.fromDisplay, it.number, account?.getStr(EAccountSetting.Nickname) ?: "")
        }

    override val missedCallCount: Int
        get() = api.getCountOfUnreadMissedCalls().blockingFirst(0)

    override fun markAllRead() {
        // Both the result and any error are dropped.
        api.markAllRead().subscribe({}, {})
    }

    override fun getEvents(): CallLogCtrl = this
}
