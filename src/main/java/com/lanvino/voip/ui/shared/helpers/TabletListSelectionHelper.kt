package com.lanvino.voip.ui.shared.helpers

import android.os.Bundle

/**
 * Keeps the list row that a launch bundle asks to have selected in tablet mode, read before the
 * list is set up and dropped when the screen goes.
 */
class TabletListSelectionHelper {
    var selectedItem: String? = null
        private set

    fun checkForFlags(bundle: Bundle?) {
        // A null bundle or a missing key clears any earlier selection.
        selectedItem = bundle?.getString(KEY_SELECTED_ITEM)
    }

    fun destroy() {
        selectedItem = null
    }

    companion object {
        const val KEY_SELECTED_ITEM = "SELECTED_ITEM"
    }
}
