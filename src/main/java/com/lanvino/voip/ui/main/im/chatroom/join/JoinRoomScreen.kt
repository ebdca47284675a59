/*
 * Shows a multi-select list of chat rooms that can be joined, driven by events from its presenter.
 * onCreate subscribes to the presenter, binds the adapter to the presenter's data provider and
 * links the search view to the presenter's filter. It then restores saved adapter and scroll state
 * and asks the presenter to update the list. Presenter events switch between an info text and the
 * list, or move up or to a conversation. The add menu item passes the selected ids to the
 * presenter for joining, and onDestroy ends the subscription.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.join_room_screen)
@Menu(R.menu.join_room_menu)
class JoinRoomScreen : AbstractScreen<JoinRoomPresenter>(), OnRecyclerItemClickListener {

    @Inject(id = R.id.join_room_screen_recycler_view)
    private lateinit var mList: RecyclerView
    @Inject(id = R.id.join_room_screen_info)
    private lateinit var mInfo: TextView
    @Inject(id = R.id.join_room_screen_search_view, col = false)
    private lateinit var mSearchView: CustomSearchView

    private lateinit var mAdapter: JoinRoomAdapter
    private lateinit var mLinearLayoutManager: LinearLayoutManager

    companion object {
        private val TAG = JoinRoomScreen::class.java.simpleName
        private val ADAPTER_STATE = "ADAPTER_STATE"
        private val KEY_LINEAR_LAYOUT_STATE = "LINEAR_LAYOUT_STATE"
    }

    override fun getPresenterClass(): Class<out JoinRoomPresenter> {
        return JoinRoomPresenter::class.java
    }

    /**
     * Only JoinRoomPresenter.Events types are expected, because any other event type fails this
     * cast.
     */
    override fun onPresenterEvent(event: IPresenterEvent<out IPresenterEventTypeEnum, out Any?>) {
        val e = event.type as JoinRoomPresenter.Events
        Log.d(TAG, "OnPresenterEvent ${e.name}")
        when (e) {
            JoinRoomPresenter.Events.DATA_LOADING -> {
                mList.visibility = View.GONE
                mInfo.visibility = View.VISIBLE
                mInfo.text = getString(R.string.tLoading)
            }
            JoinRoomPresenter.Events.DATA_LOADED -> {
                // The DATA_LOADED payload is a Boolean telling whether the result is empty, and a
                // null payload leaves both views as they are.
                if (event.data != null) {
                    val isEmpty = event.data as Boolean
                    if (isEmpty) {
                        mList.visibility = View.GONE
                        mInfo.visibility = View.VISIBLE
                        // An empty result with no active filter means there are no rooms at all,
                        // while with a filter it means the search matched nothing.
                        mInfo.text = getString(if (presenter.activeFilter.isEmpty()) R.string.tEmptyRoomList else R.string.tNoResults)
                    } else {
                        Log.d(TAG, "DATA CHANGED!")
                        mList.visibility = View.VISIBLE
                        mInfo.visibility = View.GONE
                        mAdapter.notifyDataChanged()
                    }
                }
            }
            JoinRoomPresenter.Events.GO_UP -> mCoordinator.flow().goUp()
            // GO_TO carries the chat room id as a Long, which the conversation screen receives
            // under the "CHAT_ROOM" key.
            JoinRoomPresenter.Events.GO_TO -> {
                val bundle = Bundle(1)
                bundle.putLong("CHAT_ROOM", event.data as Long)
                mCoordinator.flow().withBundle(bundle).goTo(EScreenList.CONVERSATION)
            }
            JoinRoomPresenter.Events.ERROR_JOINING_THE_ROOM -> {
                toastLong(R.string.tErrorJoiningChatRoom)
                mCoordinator.flow().goUp()
            }
        }
    }

    override fun onCreate(stateBundle: Bundle?) {
        super.onCreate(stateBundle)
        // Subscribing comes before the filterBy and updateList calls below, so events they raise
        // can reach onPresenterEvent.
        presenter.subscribe(this)

        mLinearLayoutManager = LinearLayoutManager(activity)

        mList.layoutManager = mLinearLayoutManager
        // The adapter reads rows from the presenter's data provider, so a filter change in the
        // presenter shows up on the next notifyDataChanged.
        mAdapter = JoinRoomAdapter(presenter.settings, mList, presenter.dataProvider)
        mAdapter.selectionMode = AbstractMultiSelectRecyclerAdapter.SelectionMode.Multi
        mAdapter.setOnItemClickListener(this)
        mList.adapter = mAdapter

        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun onClosed() {}

            override fun onOpened() {}

            // Clearing the search restores the empty filter, which is the state set at creation.
            override fun onClear() {presenter.filterBy("") }

            override fun searchFor(searchString: String?) {
                presenter.filterBy(searchString)
            }
        })
        // With a zero interval, each search string goes to the presenter without waiting.
        mSearchView.delayedSearchInterval = 0
        // Starting with an empty filter makes activeFilter empty, so an empty first load shows the
        // empty-list text rather than no-results.
        presenter.filterBy("")

        // Restoring runs after the adapter and layout manager exist, because the saved state is
        // loaded into them.
        restoreState(stateBundle)

        presenter.updateList()
    }

    /**
     * Each saved part is optional, and a null bundle or a missing key simply skips that part. The
     * keys match those written in onSaveState.
     */
    fun restoreState(stateBundle: Bundle?) {
        stateBundle?.getBundle(ADAPTER_STATE)?.let {
            mAdapter.restoreState(it)
        }
        stateBundle?.getParcelable<Parcelable>(KEY_LINEAR_LAYOUT_STATE)?.let {
            mLinearLayoutManager.onRestoreInstanceState(it)
        }
    }

    override fun onDestroy(isFinishing: Boolean) {
        presenter.unsubscribe()
        super.onDestroy(isFinishing)
    }

    override fun onStop(closingApp: Boolean) {
        // Only when the app is closing is the search view closed and its handler removed, so no
        // further filter calls reach the presenter.
        if(closingApp){
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
        super.onStop(closingApp)
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        // Adapter state and layout manager scroll state go under the keys that restoreState reads
        // back.
        stateBundle.putBundle(ADAPTER_STATE, mAdapter.saveState())
        stateBundle.putParcelable(KEY_LINEAR_LAYOUT_STATE, mLinearLayoutManager.onSaveInstanceState())
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause(closingApp: Boolean) {
        super.onPause(closingApp)
    }

    override fun onItemClick(itemView: View?, pos: Int) {

    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.join_room_mi_search -> {
                mSearchView.open(true)
                return true
            }
            // Joining needs at least one selected id, and the ids are copied into a list. Unlike
            // search, this branch does not return true and continues to super.onMenuItemClick.
            R.id.join_room_mi_add -> if(mAdapter.selectedIds.isNotEmpty())
                presenter.joinSelectedRooms(mAdapter.selectedIds.toList())
            else toastLong(getString(R.string.tNoRoomSelected))
        }
        return super.onMenuItemClick(item)
    }

    override fun getTitle(): String? {
        return presenter.title
    }
}
