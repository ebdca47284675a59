package com.lanvino.voip.ui.main.im

/**
 * The conversation presenter of a conversation opened from an entry of the Genband directory
 * list; it keeps which entry that was.
 */
class GenbandConvPresenter : ConvPresenter() {
    /**
     * Stays -1 until setDirectoryIndex is given an entry.
     */
    private var directoryIndex = -1

    fun setDirectoryIndex(index: Int) {
        directoryIndex = index
    }
}
