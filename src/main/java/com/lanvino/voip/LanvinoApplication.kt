package com.lanvino.voip

import android.app.Application
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.Controller
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CpcExceptionHandler

/**
 * Sets up the shared objects and starts the controllers.
 */
class LanvinoApplication : Application() {

    lateinit var controller: Controller

    override fun onCreate() {
        super.onCreate()
        CpcExceptionHandler.install(this)
        BriaGraph.init(this)
        controller = Controller(this)
        val stackManager = SipStackManager(this)
        controller.start(stackManager)
        BIAnalytics.initializeBIEvent(this, stackManager.phone, controller.settingsCtrl.events)
    }

    override fun onTerminate() {
        BIAnalytics.get().closeBIEvent()
        super.onTerminate()
    }
}
