package com.lanvino.common.modules

import android.app.Application
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.Observables
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.Teams
import com.lanvino.common.controller.im.refactoring.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.IObservable
import com.lanvino.common.network.NetworkModule
import java.util.regex.Pattern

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

    val buddyCtrl: IBuddyCtrlEvents
        @JvmName("buddyCtrlEvents") get() = Controllers.get().buddy

    fun getBuddyCtrl(): IBuddyCtrlEvents = buddyCtrl

    val buddyObservable: IObservable<IBuddyCtrlObserver>
        get() = Observables.get().buddy

    val teams: Teams
        get() = Teams(Controllers.get().accounts)

    fun getImListAdapterMentionsHelper(): ImListAdapterMentionsHelper = ImListAdapterMentionsHelper(buddyCtrl, buddyObservable)

    /** The addresses of the app's calling schemes in a text, such as "sip:alice@example.com". */
    val cpcCallingSchemesPattern: Pattern = Pattern.compile("\\bsips?:[^\\s]+", Pattern.CASE_INSENSITIVE)
}
