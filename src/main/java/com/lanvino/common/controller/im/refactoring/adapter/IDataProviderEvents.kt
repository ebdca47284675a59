package com.lanvino.common.controller.im.refactoring.adapter

/**
 * What a message data provider tells its owner about loading a conversation's messages.
 */
interface IDataProviderEvents {
    fun onListLoading()

    /**
     * itemsCount is how many items the list holds once loaded.
     */
    fun onListLoaded(itemsCount: Int)
}
