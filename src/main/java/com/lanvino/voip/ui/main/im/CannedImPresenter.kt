package com.lanvino.voip.ui.main.im

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

/**
 * The ready-made replies a conversation can insert, from the canned_responses resource.
 */
class CannedImPresenter : AbstractPresenter() {

    /**
     * Read from resources on every access; the array is never cached.
     */
    val responses: Array<String>
        get() = resources.getStringArray(R.array.canned_responses)
}
