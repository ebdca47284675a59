/*
 * Loads one contact with all its data off the main thread and passes it to subscribers as the data
 * of a CONTACT_LOADED event.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

class ContactDisplayPresenter : AbstractPresenter() {

    fun loadContact(contactId: String) = offloadLightWork {
        // blockingGet waits inside the offloaded work. An id with no contact yields null, so no
        // event fires.
        mControllers.contacts.contactsApi.contact.byId(contactId).withAllData().asMaybe().blockingGet()
                ?.let { firePresenterEvent(Events.CONTACT_LOADED, it) }
    }

    enum class Events : IPresenterEventTypeEnum {
        CONTACT_LOADED;

        override fun getType(): IPresenterEventTypeEnum = this
    }
}
