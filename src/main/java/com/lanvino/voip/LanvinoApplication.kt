package com.lanvino.voip

import android.app.Application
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
        controller.start(SipStackManager(this))
    }
}
