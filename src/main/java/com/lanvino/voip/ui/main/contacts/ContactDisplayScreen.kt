/*
 * Displays one contact. onCreate subscribes to the presenter and then asks it to load the id from
 * the bundle. The loaded contact comes back through onPresenterEvent, which fills the name view
 * and the numbers view. onDestroy undoes the subscription.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.widget.TextView
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * The name and numbers of the contact "CONTACT_ID".
 */
@Layout(R.layout.contact_display_screen)
class ContactDisplayScreen : AbstractScreen<ContactDisplayPresenter>() {

    @Inject(R.id.contact_display_name)
    private lateinit var name: TextView
    @Inject(R.id.contact_display_numbers)
    private lateinit var numbers: TextView

    override fun getPresenterClass() = ContactDisplayPresenter::class.java

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        presenter.subscribe(this)
        // A missing bundle or missing id is sent to the presenter as an empty id.
        presenter.loadContact(bundle?.getString("CONTACT_ID").orEmpty())
    }

    override fun onDestroy(finishing: Boolean) {
        presenter.unsubscribe()
        super.onDestroy(finishing)
    }

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        // Every event is cast to Contact, because the presenter fires only CONTACT_LOADED with a
        // contact as its data.
        val contact = event.data as Contact
        name.text = contact.displayName
        // Each number goes on its own line, so two numbers show as two lines in the one view.
        numbers.text = contact.allPhoneNumbers.joinToString("\n") { it.number }
    }
}
