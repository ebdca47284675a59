package com.lanvino.common.modules

import android.app.Application
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkModule

/**
 * The app's shared objects, set up by the application at start.
 */
object BriaGraph {

    lateinit var application: Application

    private lateinit var networkModule: NetworkModule

    val settings: Settings
        get() = Settings.get(application)

    fun init(application: Application) {
        this.application = application
        networkModule = NetworkModule(application)
    }

    fun getNetworkModule(): NetworkModule = networkModule
}
