/*
 * Inflates one dialog_list_item row for each response the presenter reads from resources and adds
 * it to the injected container. A row's click passes its text up to the parent screen.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Lists the canned responses; the tapped one goes back as "KEY_MESSAGE_TEXT".
 */
@Layout(R.layout.picker_list_screen)
class CannedImScreen : AbstractScreen<CannedImPresenter>() {

    @Inject(R.id.picker_list_screen_items)
    private lateinit var items: LinearLayout

    override fun getPresenterClass() = CannedImPresenter::class.java

    override fun getTitle(): String = getString(R.string.tCannedResponses)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        for (response in presenter.responses) {
            // Inflated without a parent, so the row gets the container's default layout params
            // when it is added.
            val row = View.inflate(activity, R.layout.dialog_list_item, null) as TextView
            row.text = response
            // Each listener captures its own response, so the bundle carries the text of the row
            // that was tapped.
            row.setOnClickListener { coordinator.flow(Bundle().apply { putString("KEY_MESSAGE_TEXT", response) }).goUp() }
            items.addView(row)
        }
    }
}
