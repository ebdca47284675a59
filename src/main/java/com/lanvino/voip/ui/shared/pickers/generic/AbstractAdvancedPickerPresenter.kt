package com.lanvino.voip.ui.shared.pickers.generic

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider

/**
 * A picker's logic: a filterable list to choose from, the chosen items as chips, at most
 * participantLimit of them, and the choice handed on once processed off the main thread.
 */
abstract class AbstractAdvancedPickerPresenter<T> : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        DATA_LOADED,
        CHIPS_CHANGED,
        LIMIT_REACHED,
        DONE;

        override fun getType(): IPresenterEventTypeEnum = this
    }

    /**
     * The default of Int.MAX_VALUE means there is no practical limit until a subclass or caller
     * sets one.
     */
    var participantLimit = Int.MAX_VALUE

    private val dataProviderListener = object : IFilterableDataProvider.DataProviderListener {
        override fun onDataLoading() {}

        override fun onDataLoaded(isEmpty: Boolean) {
            firePresenterEvent(Events.DATA_LOADED, isEmpty)
        }
    }

    /**
     * This is built on first use. createDataProvider must not return null by then, or the !!
     * throws.
     */
    val dataProvider: IFilterableDataProvider<T> by lazy {
        // The listener is attached weakly, so the dataProviderListener field is what keeps it
        // alive for as long as this presenter lives.
        createDataProvider()!!.also { it.attachWeakListener(dataProviderListener) }
    }

    protected abstract fun createDataProvider(): IFilterableDataProvider<T>?

    abstract fun getChipsDataProvider(): IChipsViewDataProvider<T>

    /**
     * Turns the chosen items into what DONE carries; runs off the main thread.
     */
    protected abstract fun processDataInBackground(data: List<T>): Any

    fun filterBy(query: String?) = dataProvider.filterData(query.orEmpty())

    fun refilter() = dataProvider.refilter()

    fun isChosen(item: T) = getChipsDataProvider().chips.contains(item)

    /**
     * Chooses the item at that position of the list, or unchooses it when it was chosen.
     */
    fun toggle(position: Int) {
        val item = dataProvider.getItemAt(position)
        val chips = getChipsDataProvider().chips
        // If remove succeeds, the item was already chosen, and this tap unchooses it. Only adding
        // is checked against the limit, so items can still be unchosen once the limit is reached.
        if (!chips.remove(item)) {
            if (chips.size >= participantLimit) {
                // Nothing is added at the limit. With participantLimit 3 and 3 chips, a fourth
                // pick only fires LIMIT_REACHED with 3.
                firePresenterEvent(Events.LIMIT_REACHED, participantLimit)
                return
            }
            chips.add(item)
        }
        firePresenterEvent(Events.CHIPS_CHANGED)
    }

    fun accept() {
        // The chips are copied, so toggles made while the background work runs do not change the
        // list being processed.
        val chosen = ArrayList(getChipsDataProvider().chips)
        offloadHeavyWork { firePresenterEvent(Events.DONE, processDataInBackground(chosen)) }
    }
}
