/*
 * Keeps a filterable list of the service's rooms in the data provider and turns the provider's
 * loading callbacks into presenter events. Whenever the repository reports a new room list from
 * the service, the current filter is reapplied on the main thread. Joining groups the chosen rooms
 * by the registered XMPP account whose user@domain matches each room's account id, then joins each
 * group through its account. When exactly one room is joined, its outcome is also watched. All
 * subscriptions end when the presenter is destroyed.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.AccountsFilter
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.add.getUserAtDomain

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The public rooms the service lists, filtered by name; the chosen ones are joined. Joining one
 * room opens its conversation once it is stored; joining several goes back to the list.
 */
class JoinRoomPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        DATA_LOADING,
        DATA_LOADED,
        GO_UP,
        GO_TO,
        ERROR_JOINING_THE_ROOM;

        override fun getType(): IPresenterEventTypeEnum = this
    }

    private val chatRoomApi = Controllers.get().im.chatApi.chatRoomApi
    private val chatRoomRepo = Controllers.get().im.imData.chatRoomRepo
    private val disposable = CompositeDisposable()

    val settings: Settings
        get() = BriaGraph.settings

    val dataProvider = JoinRoomsDataProvider(chatRoomRepo)

    /**
     * A null query is stored and applied as the empty string.
     */
    var activeFilter: String = ""
        private set

    val title: String = getString(R.string.tJoinChatRoom)

    /**
     * This is held in a field for the presenter's lifetime, because it is attached with
     * attachWeakListener.
     */
    private val dataProviderListener = object : IFilterableDataProvider.DataProviderListener {
        override fun onDataLoading() {
            firePresenterEvent(Events.DATA_LOADING)
        }

        override fun onDataLoaded(isEmpty: Boolean) {
            firePresenterEvent(Events.DATA_LOADED, isEmpty)
        }
    }

    init {
        dataProvider.attachWeakListener(dataProviderListener)
        // The list is filtered again whenever the service's room list arrives.
        disposable.add(chatRoomRepo.onServerRoomListChangedObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dataProvider.refilter() }, {}))
    }

    fun filterBy(query: String?) {
        activeFilter = query.orEmpty()
        dataProvider.filterData(activeFilter)
    }

    /**
     * Shows the rooms known now and asks the service for its current list.
     */
    fun updateList() {
        dataProvider.refilter()
        chatRoomApi.updateRoomList()
    }

    /**
     * Joins the listed rooms with these keys through the account that listed them.
     */
    fun joinSelectedRooms(roomKeys: List<String>) {
        // Keys the provider no longer knows are dropped.
        val rooms = roomKeys.mapNotNull { dataProvider.getByRoomKey(it) }
        val accounts = Controllers.get().accounts.getAccounts(AccountsFilter.XMPP).filter { it.isRegistered }
        // A room with no matching account is grouped under the null key, which fails the whole
        // request before any room is joined. For example, with rooms from a@x and b@y and only a@x
        // registered, nothing is joined.
        val byAccount = rooms.groupBy { room -> accounts.firstOrNull { it.getUserAtDomain() == room.accId } }
        if (rooms.isEmpty() || byAccount.containsKey(null)) {
            firePresenterEvent(Events.ERROR_JOINING_THE_ROOM)
            return
        }
        // The watch starts before the join is sent, so an early result is not missed. The first
        // matching added or updated room fires GO_TO with that room's id, a matching error fires
        // ERROR_JOINING_THE_ROOM with its error, and then the watch ends.
        if (rooms.size == 1) {
            val chatKey = rooms[0].cleanedJid
            disposable.add(chatRoomRepo.onRoomAddedObservable
                    .mergeWith(chatRoomRepo.onRoomUpdatedObservable)
                    .flatMapIterable { it }
                    .filter { it.chatKey == chatKey }
                    .map<Pair<Events, Any?>> { Events.GO_TO to it.id }
                    .mergeWith(chatRoomApi.onErrorEventObservable
                            .filter { it.chatKey == chatKey }
                            .map { Events.ERROR_JOINING_THE_ROOM to it.error })
                    .firstElement()
                    .subscribe({ (event, data) -> firePresenterEvent(event, data) }, {}))
        }
        // Each account joins its own rooms in one call.
        byAccount.forEach { (account, accountRooms) ->
            chatRoomApi.joinRooms(accountRooms, Controllers.get().im.chatApi.getXmppAccount(account))
        }
        // Several rooms give no single conversation to open, so the screen goes back straight
        // away.
        if (rooms.size > 1) {
            firePresenterEvent(Events.GO_UP)
        }
    }

    override fun onDestroy() {
        // This ends the list watch and any pending single-room watch, so neither fires events
        // afterwards.
        disposable.dispose()
    }
}
