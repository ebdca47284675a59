package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.helpers.setVisible

/**
 * The ways to call one number ("KEY_PHONE_NUMBER"): Call, Video call and, where the app dials a prefix, the prefix
 * call. A tap places the call and goes back.
 */
@Layout(R.layout.phone_action_select_screen)
class PhoneActionSelectScreen : AbstractScreen<PhoneActionSelectPresenter>() {

    @Clickable
    @Inject(R.id.phone_action_select_call)
    private lateinit var call: TextView
    @Clickable
    @Inject(R.id.phone_action_select_video_call)
    private lateinit var videoCall: TextView
    @Clickable
    @Inject(R.id.phone_action_select_prefix_call)
    private lateinit var prefixCall: TextView

    private var arguments = Bundle()

    override fun getPresenterClass() = PhoneActionSelectPresenter::class.java

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A null bundle becomes an empty one, so presenter.call always gets a Bundle, even when no
        // number was passed.
        arguments = bundle ?: Bundle()
        // The prefix row is shown only when the presenter has prefix calling enabled.
        prefixCall.setVisible(presenter.isPrefixCallEnabled)
    }

    override fun onClick(v: View) {
        // The tapped view's id tells the presenter which kind of call to place.
        presenter.call(arguments, v.id)
        // The screen closes after any tap.
        coordinator.flow().goUp()
    }
}
