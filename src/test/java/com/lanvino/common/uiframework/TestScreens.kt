/*
 * Defines two screens and a presenter for the framework tests. FirstScreen records what the
 * framework does to it: presenter events, clicks, new config, messages and every instance created.
 * SecondScreen inherits all of that, so the tests tell the two apart only by enum value and class.
 */
package com.lanvino.common.uiframework

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum

/** Two small screens, for the framework's tests. */
enum class TestScreens(private val screenClass: Class<out AbstractScreen<*>>) : IScreenEnum {
    FIRST(FirstScreen::class.java),
    SECOND(SecondScreen::class.java);

    override fun getScreenClass(): Class<out AbstractScreen<*>> = screenClass
}

class TestPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum {
        PING;

        override fun getType(): IPresenterEventTypeEnum = this
    }

    /**
     * Fires PING with the given text as the event data, which FirstScreen.onPresenterEvent stores.
     */
    fun ping(data: String) = firePresenterEvent(Events.PING, data)
}

/**
 * The platform's two-line list item layout supplies the text1 view injected below.
 */
@Layout(android.R.layout.simple_list_item_2)
open class FirstScreen : AbstractScreen<TestPresenter>() {
    @Inject(android.R.id.text1)
    @Clickable
    lateinit var title: TextView

    val events = mutableListOf<Any?>()
    val messages = mutableListOf<Pair<Bundle, IScreenEnum>>()
    var newConfig: Bundle? = null
    var clicked: View? = null

    init {
        // This also runs for SecondScreen, so created holds instances in the order the framework
        // builds them.
        created.add(this)
    }

    override fun getPresenterClass() = TestPresenter::class.java

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        events.add(event.data)
    }

    override fun onClick(v: View) {
        clicked = v
    }

    override fun onNewConfig(bundle: Bundle?) {
        newConfig = bundle
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        messages.add(message to sender)
    }

    /**
     * Only id 7 builds a dialog here; other ids fall back to the base class.
     */
    override fun createDialog(id: Int, data: Bundle?): Dialog? =
            if (id == 7) AlertDialog.Builder(activity).setMessage(data!!.getString("text")).create()
            else super.createDialog(id, data)

    companion object {
        val created = mutableListOf<AbstractScreen<*>>()
    }
}

class SecondScreen : FirstScreen()
