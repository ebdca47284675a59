/*
 * Edits the name and number to be saved into a contact. onCreate keeps the arguments, prefills
 * both fields, and when editing asks the presenter for the stored name. Save checks the name and
 * hands the kept arguments to the presenter; its SAVED event leaves the screen, and NAME_LOADED
 * overwrites the name field. Back is always caught and shows a discard dialog, whose confirm
 * button also leaves the screen.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Saves a number ("CONTACT_PHONE_NUMBER", of type "PHONE_TYPE") as a new contact ("SCREEN_ACTION" "ACTION_ADD", named
 * "KEY_DISPLAY_NAME" at first) or adds it to the contact "CONTACT_ID" ("ACTION_EDIT"). Back asks to discard.
 */
@Layout(R.layout.contact_edit_screen)
class ContactEditScreen : AbstractScreen<ContactEditPresenter>() {

    @Inject(R.id.contact_edit_name)
    private lateinit var name: EditText
    @Inject(R.id.contact_edit_number)
    private lateinit var number: EditText
    @Clickable
    @Inject(R.id.contact_edit_save)
    private lateinit var save: Button

    /**
     * Kept from onCreate for save. When the screen gets no bundle, an empty one is used.
     */
    private var arguments = Bundle()

    override fun getPresenterClass() = ContactEditPresenter::class.java

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        arguments = bundle ?: Bundle()
        presenter.subscribe(this)
        // getString returns null for a missing key, and setText(null) leaves the field empty.
        name.setText(arguments.getString("KEY_DISPLAY_NAME"))
        number.setText(arguments.getString("CONTACT_PHONE_NUMBER"))
        if (arguments.getSerializable("SCREEN_ACTION") == "ACTION_EDIT") {
            presenter.loadName(arguments.getString("CONTACT_ID").orEmpty())
        }
    }

    override fun onDestroy(finishing: Boolean) {
        presenter.unsubscribe()
        super.onDestroy(finishing)
    }

    override fun onClick(v: View) {
        // Only the name is checked. A blank name such as "  " shows the error on the field and
        // nothing is saved; an empty number is accepted.
        if (name.text.isBlank()) {
            name.error = getString(R.string.tContactEditNameEmpty)
        } else {
            presenter.save(arguments, name.text.toString(), number.text.toString())
        }
    }

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        when (event.type as ContactEditPresenter.Events) {
            // The loaded name replaces the prefilled one, along with anything typed before it
            // arrived.
            ContactEditPresenter.Events.NAME_LOADED -> name.setText(event.data as String)
            ContactEditPresenter.Events.SAVED -> coordinator.flow().goUp()
        }
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // Returning true consumes every back press, so the screen is left only through the dialog
        // or a successful save.
        showDialog(DIALOG_DISCARD)
        return true
    }

    override fun createDialog(id: Int, data: Bundle?): Dialog? = if (id == DIALOG_DISCARD) {
        AlertDialog.Builder(activity)
                .setMessage(R.string.tContactEditDiscardMessage)
                .setPositiveButton(R.string.tContactEditDiscardShort) { _, _ -> coordinator.flow().goUp() }
                .setNegativeButton(R.string.tContactEditKeepEditing, null)
                .create()
    } else {
        super.createDialog(id, data)
    }

    companion object {
        /**
         * Dialog id answered by createDialog; any other id goes to the base class.
         */
        private const val DIALOG_DISCARD = 3401
    }
}
