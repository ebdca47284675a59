/*
 * The screen's one action: hands the chosen status to the presence controller.
 */
package com.lanvino.voip.ui.main.presence

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.uiframework.presenters.AbstractPresenter

class PresenceChangePresenter : AbstractPresenter() {

    fun setPresence(status: EPresenceStatus) {
        mControllers.presence.setPresence(status)
    }
}
