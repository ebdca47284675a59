/*
 * Lists document and download files as tappable rows. The presenter gathers the regular files of
 * both public folders, documents first, without entering subfolders. Each row's click returns that
 * file's path and leaves the screen, so only one file is chosen per visit.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Lists the files of the device's documents and downloads folders; the tapped one goes back as
 * "FILES_TO_SEND".
 */
@Layout(R.layout.picker_list_screen)
class FilePickerScreen : AbstractScreen<DeviceFilesPresenter>() {

    @Inject(R.id.picker_list_screen_items)
    private lateinit var items: LinearLayout

    override fun getPresenterClass() = DeviceFilesPresenter::class.java

    override fun getTitle(): String = getString(R.string.tSendDocument)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Runs on the calling thread while the screen is created; empty or unreadable folders add
        // no rows.
        for (file in presenter.files(Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_DOWNLOADS)) {
            val row = View.inflate(activity, R.layout.dialog_list_item, null) as TextView
            row.text = file.name
            row.setOnClickListener {
                // The path goes back as a one-element array, the same shape a multi-file result
                // would take.
                coordinator.flow(Bundle().apply { putStringArray("FILES_TO_SEND", arrayOf(file.path)) }).goUp()
            }
            items.addView(row)
        }
    }
}
