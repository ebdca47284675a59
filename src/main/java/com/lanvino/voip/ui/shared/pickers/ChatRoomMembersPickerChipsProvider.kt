package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider

/**
 * The buddies chosen so far in the room members picker.
 */
class ChatRoomMembersPickerChipsProvider : IChipsViewDataProvider<Buddy> {
    private val chips = mutableListOf<Buddy>()

    /**
     * Hands out the live list, so changes made through it show at once.
     */
    override fun getChips(): MutableList<Buddy> = chips
}
