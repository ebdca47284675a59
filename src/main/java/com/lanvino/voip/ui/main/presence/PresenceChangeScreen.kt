/*
 * Builds one row per status at creation, in the enum's declared order, with that status's text and
 * icon.
 */
package com.lanvino.voip.ui.main.presence

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * The presence statuses the user can choose; a tap sets the user's own presence and goes back.
 */
@Layout(R.layout.presence_change_screen)
class PresenceChangeScreen : AbstractScreen<PresenceChangePresenter>() {

    @Inject(R.id.presence_change_list)
    private lateinit var list: LinearLayout

    override fun getPresenterClass() = PresenceChangePresenter::class.java

    override fun getTitle(): String = getString(R.string.tChangeYourPresenceStatus)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Rows are added only in onCreate, so they are built once per screen instance and never
        // duplicated when the screen restarts.
        for (status in EPresenceStatus.values()) {
            list.addView(TextView(activity).apply {
                setText(status.textResId)
                setCompoundDrawablesWithIntrinsicBounds(status.iconResId, 0, 0, 0)
                // setPadding takes raw pixels, so the spacing does not scale with screen density.
                setPadding(0, 24, 0, 24)
                setOnClickListener {
                    // The status is set before navigating up, and the screen does not wait for it
                    // to take effect.
                    presenter.setPresence(status)
                    coordinator.flow().goUp()
                }
            })
        }
    }
}
