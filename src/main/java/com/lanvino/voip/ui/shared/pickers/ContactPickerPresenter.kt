/*
 * Loads the device's contacts for ContactPickerScreen. loadContacts reads them off the main thread
 * and hands the whole list to subscribers in a single CONTACTS_LOADED event.
 */
package com.lanvino.voip.ui.shared.pickers

import android.provider.ContactsContract.Contacts
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

class ContactPickerPresenter : AbstractPresenter() {

    /** Reads the contacts' ids and names, by name, off the main thread. */
    fun loadContacts() = offloadLightWork {
        val contacts = ArrayList<Pair<String, String>>()
        // Sorted by display name; a null cursor skips the block and an empty list is still fired.
        context.contentResolver.query(Contacts.CONTENT_URI, arrayOf(Contacts._ID, Contacts.DISPLAY_NAME), null, null,
                Contacts.DISPLAY_NAME)?.use {
            // Column 0 is the id and column 1 the name, in projection order; a null name becomes
            // an empty string. use closes the cursor when the loop ends.
            while (it.moveToNext()) contacts.add(Pair(it.getString(0), it.getString(1).orEmpty()))
        }
        firePresenterEvent(Events.CONTACTS_LOADED, contacts)
    }

    enum class Events : IPresenterEventTypeEnum {
        CONTACTS_LOADED;

        override fun getType(): IPresenterEventTypeEnum = this
    }
}
