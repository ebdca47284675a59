/*
 * At process start this sets up the exception handler and object graph, then starts the controller
 * with a new SIP stack manager, initializes analytics from both, and finally starts the service in
 * the foreground.
 */
package com.lanvino.voip

import android.app.Application
import android.content.Intent
import android.support.v4.content.ContextCompat
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.Controller
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CpcExceptionHandler

/**
 * Sets up the shared objects, starts the controllers and then the app's service.
 */
class LanvinoApplication : Application() {

    lateinit var controller: Controller

    override fun onCreate() {
        super.onCreate()
        CpcExceptionHandler.install(this)
        BriaGraph.init(this)
        // Must be set before the service starts, because BriaVoipService's onCreate reads this
        // field, and a lateinit read before assignment throws.
        controller = Controller(this)
        val stackManager = SipStackManager(this)
        controller.start(stackManager)
        // Takes the stack manager's phone and the controller's settings events, so it runs after
        // controller.start.
        BIAnalytics.initializeBIEvent(this, stackManager.phone, controller.settingsCtrl.events)
        ContextCompat.startForegroundService(this, Intent(this, ModuleClassFinder.instance.serviceClass))
    }

    override fun onTerminate() {
        BIAnalytics.get().closeBIEvent()
        super.onTerminate()
    }
}
