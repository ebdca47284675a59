/*
 * Supplies the rows of the room members picker. The full set is fetched from the buddy controller
 * and cut down by the two fields, and the search query then narrows that set. Each setter replaces
 * its field and calls refilter, so the shown list follows the latest status and membership.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher

/**
 * The XMPP buddies that can be asked into a room: all of them or only those online, less the
 * ones already in it.
 */
class ChatRoomMembersPickerProvider : AbstractFilterableListDataProvider<Buddy>() {

    /**
     * Set only through setOnlineStatus, which maps a BuddyAvailability onto this filter.
     */
    var onlineStatus = IBuddyCtrlEvents.EBuddyFilterType.ALL
        private set

    private var alreadyPresentBuddyIds: Set<String> = emptySet()

    /**
     * ONLINE maps to the ONLINE filter, and every other availability maps to ALL.
     */
    fun setOnlineStatus(availability: BuddyAvailability) {
        onlineStatus = if (availability == BuddyAvailability.ONLINE) IBuddyCtrlEvents.EBuddyFilterType.ONLINE else IBuddyCtrlEvents.EBuddyFilterType.ALL
        refilter()
    }

    /**
     * Holds uniqueIdentifier values; a buddy whose identifier is here never appears, whatever the
     * query.
     */
    fun setAlreadyPresentBuddyIds(buddyIds: Set<String>) {
        alreadyPresentBuddyIds = buddyIds
        refilter()
    }

    /**
     * XMPP buddies in the controller's sorted order, kept when they pass the status filter and are
     * not yet members.
     */
    override fun provideFullDataSet(): List<Buddy> = Controllers.get().buddy.getListOfBuddiesSorted(Buddy.EBuddyType.XMPP)
        .filter { onlineStatus.applyFilter(it) && it.uniqueIdentifier !in alreadyPresentBuddyIds }

    override fun provideFilteredDataSet(fullDataSet: List<Buddy>, query: String): List<Buddy> {
        // The query is tried against first name, last name and IM address together; how a match is
        // decided is up to FilterQueryMatcher.
        val queryMatcher = FilterQueryMatcher(query)
        return fullDataSet.filter { queryMatcher.isMatch(arrayOf(it.firstName, it.lastName, it.imAddress)) }
    }
}
