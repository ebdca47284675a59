package com.lanvino.common.controller.calllog

import android.arch.persistence.room.Room
import com.lanvino.common.controller.IController
import com.lanvino.common.controller.RCtrlBase
import com.lanvino.common.controller.calllog.db.CallLogDatabase

/**
 * Keeps the call log's database from the controllers' start to their end, and gives its API.
 */
class CallLogCtrl(context: android.content.Context) : RCtrlBase<Any, CallLogCtrl>(context) {

    private lateinit var database: CallLogDatabase

    lateinit var api: CallLogApi
        private set

    override fun onStartCtrl(aController: IController) {
        super.onStartCtrl(aController)
        database = Room.databaseBuilder(context, CallLogDatabase::class.java, "calllog").build()
        api = CallLogApi(database.callLogDao())
    }

    override fun onDestroyCtrl() {
        database.close()
    }

    override fun getEvents(): CallLogCtrl = this
}
