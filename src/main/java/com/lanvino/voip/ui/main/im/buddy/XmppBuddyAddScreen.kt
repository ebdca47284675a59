/*
 * The address field is filled once at creation from the arguments. Pressing save hands the text of
 * the three fields to the presenter, and the controller's result decides between going up and
 * showing one of two toasts.
 */
package com.lanvino.voip.ui.main.im.buddy

import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText

import com.lanvino.common.controller.contacts.buddy.AddNewXmppBuddyResult
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Adds an XMPP buddy: its address ("KEY_PHONE_NUMBER" in the arguments) and first and last name.
 * Saving asks the buddy controller to add it to the roster and goes back.
 */
@Layout(R.layout.xmpp_buddy_add_screen)
@Menu(R.menu.edit_menu)
class XmppBuddyAddScreen : AbstractScreen<XmppBuddyAddPresenter>() {

    @Inject(R.id.xmpp_buddy_add_jid)
    private lateinit var jid: EditText
    @Inject(R.id.xmpp_buddy_add_first_name)
    private lateinit var firstName: EditText
    @Inject(R.id.xmpp_buddy_add_last_name)
    private lateinit var lastName: EditText

    override fun getPresenterClass() = XmppBuddyAddPresenter::class.java

    override fun getTitle(): String = getString(R.string.tAddBuddy)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // This runs only on create, so text the user types survives later starts. An absent
        // argument leaves the field empty.
        jid.setText(bundle?.getString("KEY_PHONE_NUMBER"))
    }

    override fun updateMenuItems(menu: android.view.Menu, reason: String?) {
        // Discard is removed from the shared edit menu, so save is the item this screen handles.
        menu.removeItem(R.id.mi_edit_discard)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.mi_edit_save) {
            // The fields go in as typed, without trimming. Success closes the screen; every other
            // result keeps it open with the input intact so it can be corrected.
            when (presenter.addBuddy(jid.text.toString(), firstName.text.toString(), lastName.text.toString())) {
                AddNewXmppBuddyResult.SUCCESS -> coordinator.flow().goUp()
                AddNewXmppBuddyResult.NO_ACTIVE_ACCOUNT -> toastShort(R.string.tAddingXmppBuddyWithoutActiveAccount)
                else -> toastShort(R.string.tAddXMPPBuddyFailure)
            }
            // Save is consumed here; every other item is passed to the base screen.
            return true
        }
        return super.onMenuItemClick(item)
    }
}
