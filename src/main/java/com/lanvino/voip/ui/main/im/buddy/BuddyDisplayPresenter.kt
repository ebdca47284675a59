/*
 * Holds the buddy that a display screen shows, found by its key.
 */
package com.lanvino.voip.ui.main.im.buddy

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.uiframework.presenters.AbstractPresenter

class BuddyDisplayPresenter : AbstractPresenter() {

    var buddy: Buddy? = null
        private set

    fun setBuddyKey(key: String?) {
        // A null key, or a key with no buddy, leaves buddy null.
        buddy = key?.let { mControllers.buddy.getBuddyByNewKey(it) }
    }
}
