/*
 * Passes the entered address and names to the buddy controller and returns its result unchanged
 * for the screen to act on.
 */
package com.lanvino.voip.ui.main.im.buddy

import com.lanvino.common.controller.contacts.buddy.AddNewXmppBuddyResult
import com.lanvino.common.uiframework.presenters.AbstractPresenter

class XmppBuddyAddPresenter : AbstractPresenter() {

    fun addBuddy(jid: String, firstName: String, lastName: String): AddNewXmppBuddyResult =
        mControllers.buddy.addXmppBuddy(jid, firstName, lastName)
}
