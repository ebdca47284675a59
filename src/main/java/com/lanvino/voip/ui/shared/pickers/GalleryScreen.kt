/*
 * Lets the user check several pictures and send them together. onCreate lists the regular files of
 * the public pictures folder whose names look like images and adds one checkable row for each. Row
 * taps keep chosen in step with the checks, and Send returns the chosen paths in the order they
 * were checked.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.LinearLayout
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import java.io.File
import java.net.URLConnection

/**
 * Lists the pictures of the device's pictures folder, each with a check; Send hands the checked
 * ones back as "IMAGES_TO_SEND". The title names the buddy they go to ("SENDER_NAME").
 */
@Layout(R.layout.gallery_screen)
class GalleryScreen : AbstractScreen<DeviceFilesPresenter>() {

    @Inject(R.id.gallery_screen_items)
    private lateinit var items: LinearLayout

    @Clickable
    @Inject(R.id.gallery_screen_send)
    private lateinit var send: Button

    /**
     * Files in the order they were checked; unchecking removes that file, so a file is never held
     * twice.
     */
    private val chosen = mutableListOf<File>()

    private var senderName: String? = null

    override fun getPresenterClass() = DeviceFilesPresenter::class.java

    /**
     * Falls back to the generic title when no "SENDER_NAME" was passed.
     */
    override fun getTitle(): String = senderName ?: getString(R.string.tSendImage)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        senderName = bundle?.getString("SENDER_NAME")
        val images = presenter.files(Environment.DIRECTORY_PICTURES)
            .filter { URLConnection.guessContentTypeFromName(it.name)?.startsWith("image/") == true }
        for (image in images) {
            val row = View.inflate(activity, android.R.layout.simple_list_item_multiple_choice, null) as CheckedTextView
            row.text = image.name
            row.setOnClickListener {
                // Toggled first, so isChecked below is the new state.
                row.toggle()
                if (row.isChecked) chosen.add(image) else chosen.remove(image)
            }
            items.addView(row)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.gallery_screen_send) {
            // Nothing checked sends an empty array rather than no result.
            coordinator.flow(Bundle().apply { putStringArray("IMAGES_TO_SEND", chosen.map { it.path }.toTypedArray()) }).goUp()
        }
    }
}
