/*
 * Presenter for a picker that selects buddies as chat room members, using a filterable list
 * provider and a chips provider for the chosen entries. While subscribed it observes buddy and
 * network changes: network changes and list updates refilter, and presence changes either refilter
 * or fire PRESENCE_CHANGED with the row index. setOnlineStatusFilter and setMembers forward to the
 * ChatRoomMembersPickerProvider that createDataProvider builds, which the specificDataProvider
 * cast relies on. calculateParticipantLimit works out how many more members may be chosen.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.support.annotation.MainThread

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter

class ChatRoomMembersPickerPresenter : AbstractAdvancedPickerPresenter<Buddy>() {
    // ======================================================================================================================
    // Data Provider
    // ======================================================================================================================

    private val mChatRoomMembersPickerChipsProvider: ChatRoomMembersPickerChipsProvider by lazy { ChatRoomMembersPickerChipsProvider() }
    /**
     * Fetched once when the presenter is constructed and used both for observing and for
     * isNetworkAvailable.
     */
    private val mNetworkModule: NetworkModule = BriaGraph.getNetworkModule()
    /**
     * Kept in fields because they are attached through attachWeakObserver; these strong references
     * keep them reachable while the presenter lives.
     */
    private val mBuddyCtrlObserver = BuddyCtrlObserver()
    private val mNetworkObserver = NetworkObserver()


    // ======================================================================================================================
    // Lifecycle
    // ======================================================================================================================

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()

        // Attached here and detached in onUnsubscribe, so refilters and presence events happen
        // only while a view is subscribed.
        mObservables.buddy.attachWeakObserver(mBuddyCtrlObserver)
        mNetworkModule.attachWeakObserver(mNetworkObserver)
    }

    @MainThread
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        mObservables.buddy.detachObserver(mBuddyCtrlObserver)
        mNetworkModule.detachObserver(mNetworkObserver)
    }

    override fun createDataProvider(): IFilterableDataProvider<Buddy>? {
        // This is the only provider type created, which keeps the cast in specificDataProvider
        // valid.
        return ChatRoomMembersPickerProvider()
    }

    override fun getChipsDataProvider(): IChipsViewDataProvider<Buddy> {
        return mChatRoomMembersPickerChipsProvider
    }

    // ======================================================================================================================
    // Behavior
    // ======================================================================================================================

    private val specificDataProvider: ChatRoomMembersPickerProvider
        get() = dataProvider as ChatRoomMembersPickerProvider

    /**
     * Changes the online filter on the provider; the list reflects it once the provider refilters.
     */
    fun setOnlineStatusFilter(onlineStatus: BuddyAvailability) {
        specificDataProvider.setOnlineStatus(onlineStatus)
    }

    /**
     * Passes the ids of members already in the room to the provider.
     */
    fun setMembers(fixedMembers: Set<String>) {
        specificDataProvider.setAlreadyPresentBuddyIds(fixedMembers)
    }

    // ======================================================================================================================
    // Other
    // ======================================================================================================================

    fun calculateParticipantLimit(arguments: Bundle?): Int {
        // An explicit limit wins, e.g. a value of 5 gives 5 whatever the present list holds.
        if (arguments != null && arguments.containsKey("max_number_of_choices")) {
            // An explicit limit in the arguments takes priority over the members already present.
            return arguments.getInt("max_number_of_choices")
        } else {
            // Without an explicit limit the cap is 10 minus present members: 3 present gives 7,
            // null arguments or no list gives 10; more than 10 present gives a negative result.
            val presentMembers = arguments?.getStringArrayList("present")
            return 10 - (presentMembers?.size ?: 0)
        }
    }

    /**
     * True for any connection type other than NONE.
     */
    val isNetworkAvailable: Boolean
        get() = mNetworkModule.getConnectionType() != INetworkObserver.ENetworkType.NONE

    // ======================================================================================================================
    // Worker
    // ======================================================================================================================

    override fun processDataInBackground(data: List<Buddy>): Any {
        // We don't perform any thorough processing here
        return data
    }


    // ======================================================================================================================
    // Events
    // ======================================================================================================================
    enum class ChatRoomMembersPickerPresenterEvents : IPresenterEventTypeEnum {
        /**
         * Fired with no index payload by code shown here; PRESENCE_CHANGED carries the row index
         * as a Long.
         */
        NETWORK_CONNECTION_LOST,
        PRESENCE_CHANGED;

        /**
         * Each constant is its own event type.
         */
        override fun getType(): IPresenterEventTypeEnum = this
    }

    // ======================================================================================================================
    // Network Observer
    // ======================================================================================================================
    inner class NetworkObserver : INetworkObserver {
        /**
         * Connecting and disconnecting both refilter the list.
         */
        override fun onNetworkDisconnected() {
            refilter()
        }

        override fun onNetworkConnected(
            aConType: INetworkObserver.ENetworkType?,
            aCellType: INetworkObserver.EMobileType?
        ) {
            refilter()
        }

        /**
         * Phone call state does not affect the picker.
         */
        override fun onPhoneStateChanged(inCallState: INetworkObserver.EPhoneMonitoring?) {}
    }

    inner class BuddyCtrlObserver : IBuddyCtrlObserver {
        override fun onBuddyPresenceChanged(buddy: Buddy) {
            // With the ONLINE filter a presence change can add or remove this buddy from the list,
            // so the whole list is refiltered.
            if (specificDataProvider.onlineStatus == IBuddyCtrlEvents.EBuddyFilterType.ONLINE) {
                refilter()
            } else {
                // Otherwise the list shape stays the same, so each row matching the buddy's unique
                // identifier is reported by index for an in-place redraw; several matches fire
                // several events.
                for (index in 0 until dataProvider.itemsCount) {
                    val localBuddy = dataProvider.getItemAt(index)
                    if (buddy.uniqueIdentifier == localBuddy.uniqueIdentifier) {
                        firePresenterEvent(ChatRoomMembersPickerPresenterEvents.PRESENCE_CHANGED, index.toLong())
                    }
                }
            }
        }

        override fun onBuddyFilterChanged(aBuddyFilterType: IBuddyCtrlEvents.EBuddyFilterType?) {
            // No operation
        }

        /**
         * A changed buddy list means the provider's data is stale, so it is refiltered.
         */
        override fun onBuddyListUpdated() {
            refilter()
        }
    }
}
