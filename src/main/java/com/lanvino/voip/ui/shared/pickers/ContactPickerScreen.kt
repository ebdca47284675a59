/*
 * Shows the device's contacts as plain rows and returns the tapped one. onCreate subscribes to the
 * presenter before loadContacts, so the CONTACTS_LOADED list reaches onPresenterEvent. Each row's
 * click sends the contact id back up the flow and leaves the screen.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * The device's contacts by name; a tap hands the contact's id back as "contacts_ids".
 */
@Layout(R.layout.picker_list_screen)
class ContactPickerScreen : AbstractScreen<ContactPickerPresenter>() {

    @Inject(R.id.picker_list_screen_items)
    private lateinit var list: LinearLayout

    override fun getPresenterClass() = ContactPickerPresenter::class.java

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Must precede loadContacts, or the loaded event could fire with no subscriber.
        presenter.subscribe(this)
        presenter.loadContacts()
    }

    override fun onDestroy(finishing: Boolean) {
        presenter.unsubscribe()
        super.onDestroy(finishing)
    }

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        // Any event is read as the contact list; CONTACTS_LOADED is the only event the presenter
        // declares. Rows are appended, so a second event would add the list again.
        @Suppress("UNCHECKED_CAST")
        for ((id, name) in event.data as List<Pair<String, String>>) {
            list.addView(TextView(activity).apply {
                text = name
                // Padding is in pixels, not dp.
                setPadding(48, 36, 48, 36)
                setOnClickListener {
                    // The id is sent as a one-item list under the key the class comment names.
                    coordinator.flow(Bundle().apply { putStringArrayList("contacts_ids", arrayListOf(id)) }).goUp()
                }
            })
        }
    }
}
