/*
 * Supplies the chat room member list: it turns a participant set into sorted XMPP buddies, filters
 * them by a text query and notifies attached listeners of changes. Buddy controller events arrive
 * through a weakly attached observer. A buddy list update sends a full dataChanged, while a
 * presence change sends itemChanged only for that buddy's displayed position. setBuddyKeys swaps
 * the participant set and then calls refilter.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IDataChangeListener
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.im.ParticipantsSet

class ChatRoomMembersDataProvider constructor(
    private val buddyController: IBuddyCtrlEvents,
    private val contactsSortBy: ContactsSortBy,
    buddyObservable: IObservable<IBuddyCtrlObserver>
) : AbstractFilterableListDataProvider<XmppBuddy>() {

    private var buddyKeys: ParticipantsSet = ParticipantsSet()
    /**
     * Only stored and returned by amIOwner; it has no effect on the provided data.
     */
    private var isOwner: Boolean = false

    private val mObservers = SyncObservableDelegate<IDataChangeListener>()
    /**
     * Held in a field so the weakly attached observer stays reachable as long as this provider
     * exists.
     */
    private var mBuddyCtrlObserver: IBuddyCtrlObserver = object : IBuddyCtrlObserver {
        override fun onBuddyListUpdated() {
            mObservers.notifyObservers(INotificationAction<IDataChangeListener> { it.dataChanged() })
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            // Only notify when the changed buddy is currently displayed
            val position: Int = mDisplayedData.indexOfFirst { it == buddy }
            if (position >= 0)
                mObservers.notifyObservers(INotificationAction<IDataChangeListener> { it.itemChanged(position) })
        }

        override fun onBuddyFilterChanged(aBuddyFilterType: IBuddyCtrlEvents.EBuddyFilterType?) {

        }
    }

    fun setBuddyKeys(buddyKeys: ParticipantsSet) {
        if (buddyKeys != this.buddyKeys) {
            this.buddyKeys = buddyKeys
        }
        // Runs even when the new set equals the current one, so a repeated call still rebuilds the
        // data.
        refilter()
    }

    fun setOwnership(isOwner: Boolean) {
        this.isOwner = isOwner
    }

    fun amIOwner(): Boolean {
        return isOwner
    }

    override fun provideFullDataSet(): List<XmppBuddy> {
        // Participants with a null buddy or a buddy that is not an XmppBuddy are dropped before
        // sorting by contactsSortBy.
        return buddyKeys.map { it.buddy }
            .filterNotNull()
            .filterIsInstance(XmppBuddy::class.java)
            .sortedWith(BuddyComparator(contactsSortBy))
    }

    override fun provideFilteredDataSet(
        fullDataSet: List<XmppBuddy>,
        query: String
    ): List<XmppBuddy> {
        val queryMatcher = FilterQueryMatcher(query)
        val filteredData: MutableList<XmppBuddy> = ArrayList()
        for (buddyItem in fullDataSet) {
            // Only first and last name are matched; other buddy fields never affect the filter.
            val searchableFields = arrayOf(
                buddyItem.firstName,
                buddyItem.lastName
            )
            if (queryMatcher.isMatch(searchableFields)) {
                filteredData.add(buddyItem)
            }
        }
        return filteredData
    }

    fun getObservable(): IObservable<IDataChangeListener> {
        return mObservers
    }

    init {
        // This init block sits below the property declarations, so mBuddyCtrlObserver is already
        // set here; moving it above them would attach a null observer.
        buddyObservable.attachWeakObserver(mBuddyCtrlObserver)
    }
}
