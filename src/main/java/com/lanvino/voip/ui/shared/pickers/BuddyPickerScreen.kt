package com.lanvino.voip.ui.shared.pickers

import com.lanvino.voip.R

/**
 * Chooses buddies for a new conversation, to add to one or to forward messages to; the members
 * picker with its own title.
 */
class BuddyPickerScreen : ChatRoomMembersPickerScreen() {

    /**
     * Only the title differs; arguments and result are those of the members picker.
     */
    override fun getTitle(): String = getString(R.string.tChooseBuddies)
}
