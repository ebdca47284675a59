package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.Teams
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.util.IObservable

/**
 * The team buddies of the contacts list, sorted as the buddy controller sorts them; the search
 * query matches their names and addresses. The list is refiltered when the buddies or their
 * presence change.
 */
class BriaXContactsListTeamBuddiesDataProvider(
    private val buddyCtrl: IBuddyCtrlEvents,
    buddyObservable: IObservable<IBuddyCtrlObserver>,
    private val teams: Teams
) : AbstractFilterableListDataProvider<Buddy>() {

    // Held here because the observable keeps it only weakly.
    private val buddyObserver = object : IBuddyCtrlObserver {
        // Changes to the buddy list or to presence both refilter. A change of the buddy filter
        // type is ignored, because the set depends only on team membership.
        override fun onBuddyListUpdated() = refilter()

        override fun onBuddyPresenceChanged(aChangedBuddy: Buddy?) = refilter()

        override fun onBuddyFilterChanged(aBuddyFilterType: IBuddyCtrlEvents.EBuddyFilterType?) {}
    }

    init {
        buddyObservable.attachWeakObserver(buddyObserver)
    }

    /**
     * Keeps the controller's order and drops every buddy that is not a team buddy.
     */
    override fun provideFullDataSet(): List<Buddy> =
        buddyCtrl.listOfAllBuddiesSorted.filterTo(ArrayList()) { teams.isTeamBuddy(it) }

    override fun provideFilteredDataSet(fullDataSet: List<Buddy>, query: String): List<Buddy> {
        // One matcher per query. A buddy matches on first name, last name or IM address.
        val matcher = FilterQueryMatcher(query)
        return fullDataSet.filterTo(ArrayList()) { matcher.isMatch(arrayOf(it.firstName, it.lastName, it.imAddress)) }
    }
}
