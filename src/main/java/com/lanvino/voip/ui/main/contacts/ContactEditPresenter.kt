/*
 * Backs the contact edit screen. loadName fetches an existing contact's display name for the name
 * field. save builds a phone or softphone number from the screen's arguments, puts it on a new or
 * fetched contact under the typed name, and then creates or updates that contact. Both run as
 * offloaded light work and answer with NAME_LOADED or SAVED; a failed save is only logged.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.util.Log
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

class ContactEditPresenter : AbstractPresenter() {

    private val contactsApi get() = mControllers.contacts.contactsApi

    fun loadName(contactId: String) = offloadLightWork {
        // When no contact has the id, nothing fires and the screen keeps its prefilled name.
        contactsApi.contact.byId(contactId).asMaybe().blockingGet()?.let { firePresenterEvent(Events.NAME_LOADED, it.displayName) }
    }

    /**
     * Creates the contact, or for "ACTION_EDIT" adds the number to the contact "CONTACT_ID", under that name; a
     * "PHONE_TYPE" of -999 makes the number a softphone.
     */
    fun save(arguments: Bundle, name: String, number: String) = offloadLightWork {
        // getInt returns 0 for a missing key, so the number becomes a plain phone number of type
        // 0.
        val type = arguments.getInt("PHONE_TYPE")
        val phone = PhoneNumber(if (type == -999) PhoneNumber.MainType.SOFTPHONE else PhoneNumber.MainType.PHONE_NUMBER, type, number)
        // The action is stored as a Serializable String, so it is compared with the literal.
        val contact = if (arguments.getSerializable("SCREEN_ACTION") == "ACTION_EDIT") {
            contactsApi.contact.byId(arguments.getString("CONTACT_ID")).withAllData().asMaybe().blockingGet()
        } else {
            Contact(Contact.Type.LOCAL, "")
        }
        // The typed name replaces any stored name. A new LOCAL contact has an empty id, which
        // sends it to createContact instead of updateContact.
        contact.displayName = name
        (if (type == -999) contact.softphones else contact.phones).add(phone)
        (if (contact.id.isEmpty()) contactsApi.createContact(contact) else contactsApi.updateContact(contact))
                .subscribe({ firePresenterEvent(Events.SAVED) }, { Log.e("ContactEditPresenter", "save", it) })
    }

    enum class Events : IPresenterEventTypeEnum {
        NAME_LOADED,
        SAVED;

        override fun getType(): IPresenterEventTypeEnum = this
    }
}
