/*
 * Shows the members of one chat room as a searchable list and turns presenter events into view
 * changes, dialogs and navigation. onCreate subscribes to the presenter, passes it the room id
 * from the bundle, and builds the adapter from the presenter's data provider and adapter state.
 * Search text goes to presenter.filterBy, and row actions on the adapter reach the presenter
 * through ActionsHandlerImpl. The presenter answers through onPresenterEvent, which toggles the
 * list and the info text, opens one of two dialogs by id, or moves the flow. The subscription
 * opened in onCreate is closed in onDestroy.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.support.annotation.MainThread
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.CreateDialogThreadCheck
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.helpers.setVisible

@Layout(R.layout.chat_room_members_screen)
@Menu(R.menu.chat_room_members_menu)
class ChatRoomMembersScreen : AbstractScreen<ChatRoomMembersPresenter>() {

    @Inject(R.id.chat_room_members_screen_recycler_view)
    private lateinit var mRecyclerView: RecyclerView

    @Inject(R.id.chat_room_members_screen_info)
    private lateinit var mInfo: TextView

    /**
     * Marked clickable, so taps on this button reach onClick below.
     */
    @Clickable
    @Inject(id = R.id.chat_room_members_screen_add_member, back = ESetting.ColorBrandDefault)
    private lateinit var mAddMember: FloatingActionButton

    @Inject(id = R.id.chat_room_members_screen_search_view, col = false)
    private lateinit var mSearchView: CustomSearchView

    private lateinit var mLinearLayoutManager: LinearLayoutManager
    private lateinit var mAdapter: ChatRoomMembersAdapter

    /**
     * Ids passed to showDialog and matched again in createDialog. The two values must stay
     * distinct, or the second branch there can never be reached.
     */
    private val NUMBER_CHOOSER_DIALOG = 13631492
    private val PHONE_ITEM_ACTIONS_DIALOG = 13631493

    override fun getPresenterClass(): Class<ChatRoomMembersPresenter> = ChatRoomMembersPresenter::class.java

    override fun getTitle(): String? = presenter.title

    /**
     * The presenter is initialised only when the bundle carries KEY_CHAT_ROOM_ID. A null bundle,
     * or one without that key, leaves init uncalled here.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        presenter.subscribe(this)

        bundle?.let {
            if (it.containsKey(KEY_CHAT_ROOM_ID)) {
                presenter.init(it.getLong(KEY_CHAT_ROOM_ID))
            }
        }

        mLinearLayoutManager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = mLinearLayoutManager
        // The adapter reads rows from the presenter's dataProvider and adapterState rather than
        // holding its own list, so a refresh only needs notifyDataChanged after a DATA_LOADED
        // event.
        mAdapter = ChatRoomMembersAdapter(presenter.settings, mRecyclerView, ActionsHandlerImpl(),
                presenter.dataProvider, presenter.adapterState)
        mRecyclerView.adapter = mAdapter

        // Scroll state saved by onSaveState is restored only after the layout manager is attached
        // to the recycler view.
        bundle?.let {
            it.getParcelable<Parcelable>(KEY_LINEAR_LAYOUT_STATE)?.let {
                mLinearLayoutManager.onRestoreInstanceState(it)
            }
        }

        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(searchString: String?) {
                presenter.filterBy(searchString)
            }

            override fun onOpened() {
            }

            override fun onClosed() {

            }

            override fun onClear() {

            }
        })

        mSearchView.setDelayedSearchInterval(0)


    }

    /**
     * Unsubscribes before the base teardown, matching the subscribe call in onCreate.
     */
    override fun onDestroy(finishing: Boolean) {
        presenter.unsubscribe()
        super.onDestroy(finishing)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
    }

    /**
     * Only when the screen is finishing is the search view closed and its handler cleared, so no
     * further searchFor calls reach the presenter. A plain stop keeps both.
     */
    override fun onStop(finishing: Boolean) {
        if (finishing) {
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
        super.onStop(finishing)
    }

    /**
     * Stores the list's scroll position under KEY_LINEAR_LAYOUT_STATE, and onCreate reads it back.
     */
    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        stateBundle.putParcelable(KEY_LINEAR_LAYOUT_STATE, mLinearLayoutManager.onSaveInstanceState())
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
    }

    @MainThread
    override fun createDialog(dialogId: Int, data: Bundle?): Dialog? {

        // Builds one text row per number returned by the presenter, each followed by a divider.
        // With two numbers the group gets four children: number, divider, number, divider. An
        // empty list yields a dialog with no rows.
        if (dialogId == NUMBER_CHOOSER_DIALOG) {
            val numberChooser = Dialog(activity)
            numberChooser.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val group = View.inflate(activity, R.layout.im_xmpp_number_chooser, null) as ViewGroup
            val phoneList = presenter.getPhoneListForBuddyToCall()
            val size = phoneList.size
            for (i in 0 until size) {
                val textView = View.inflate(activity, R.layout.dialog_list_item, null) as TextView
                textView.text = phoneList[i].number
                val divider = View(activity)
                val height = activity.resources.getDimensionPixelSize(R.dimen.divider_height)
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
                divider.setBackgroundColor(activity.resources.getColor(R.color.primary_light))
                // The listener captures its own index, so each row calls the number it shows and
                // then closes the chooser.
                textView.setOnClickListener {
                    presenter.callXmppNumber(phoneList[i])
                    numberChooser.dismiss()
                }

                group.addView(textView)
                group.addView(divider, params)
            }
            numberChooser.setContentView(group)
            return numberChooser
        }

        // The data bundle comes from showPhoneItemActionsDialog and is handed on to the
        // PHONE_ACTION_SELECT screen shown as a bottom sheet.
        if (dialogId == PHONE_ITEM_ACTIONS_DIALOG) {
            return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.PHONE_ACTION_SELECT)
                    .bottomSheet()
                    .bundle(data)
                    .build()
        }

        // Any other id is left to the base screen.
        return super.createDialog(dialogId, data)
    }

    /**
     * The search item opens the search view and consumes the click. A null item or any other id
     * goes to the base class.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.chat_room_members_mi_search -> {
                mSearchView.open(true)
            }
            else -> return super.onMenuItemClick(item)
        }

        return true
    }

    override fun onClick(v: View) {
        if (v.id == R.id.chat_room_members_screen_add_member) {
            CreateDialogThreadCheck.check()
            AlertDialog.Builder(activity)
                    .setMessage("What to do, what to do...")
                    .setNeutralButton("OK", null)
                    .create()
                    .show()
        }

        // The base onClick runs for every view, including after the add-member branch.
        super.onClick(v)
    }

    /**
     * The cast assumes every event sent to this screen carries a ChatRoomMembersPresenter.Events
     * type. Any other type throws here.
     */
    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        val evt = event.type as ChatRoomMembersPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + evt.name)
        when (evt) {
            ChatRoomMembersPresenter.Events.GO_UP -> mCoordinator.flow().goUp()
            ChatRoomMembersPresenter.Events.SHOW_NUMBER_CHOOSER_FOR_CALL -> showDialog(NUMBER_CHOOSER_DIALOG)
            ChatRoomMembersPresenter.Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG -> showPhoneItemActionsDialog(event)
            ChatRoomMembersPresenter.Events.GO_TO_IM_CONVERSATION -> {
                val bundle = event.data as Bundle
                mCoordinator.flow(bundle).goTo(EScreenList.CONVERSATION)
            }
            ChatRoomMembersPresenter.Events.SHOW_SNACK -> showSnack(event.data as String)
            // A true flag means the result is empty: the list is hidden and the info text says
            // either no results, while searching, or empty room. False shows the list and
            // refreshes the adapter. A null payload is ignored.
            ChatRoomMembersPresenter.Events.DATA_LOADED -> {
                if (event.data == null) return
                if (event.data as Boolean) {
                    mRecyclerView.setVisible(false)
                    mInfo.setVisible(true)

                    if (mSearchView.isOpen())
                        mInfo.text = getString(R.string.tNoResults)
                    else
                        mInfo.text = getString(R.string.tEmptyRoomList)
                } else {
                    mRecyclerView.setVisible(true)
                    mInfo.setVisible(false)
                    mAdapter.notifyDataChanged()
                }
            }
            ChatRoomMembersPresenter.Events.SHOW_MESSAGE_LONG -> toastLong(event.data as String)
            ChatRoomMembersPresenter.Events.DATA_LOADING -> {}
        }
    }

    /**
     * Copies the contact name and phone number into a bundle that showDialog passes to
     * createDialog as its data.
     */
    private fun showPhoneItemActionsDialog(event: IPresenterEvent<*, *>) {
        val params = event.data as ChatRoomMembersPresenter.PhoneActionsDialogParams
        val bundle = Bundle()
        bundle.putString("KEY_CONTACT_NAME", params.contactName)
        bundle.putParcelable("KEY_PHONE_NUMBER", params.phoneNumber)
        showDialog(PHONE_ITEM_ACTIONS_DIALOG, bundle)
    }

    /**
     * Forwards each row action from the adapter straight to the matching presenter method.
     */
    inner class ActionsHandlerImpl : ChatRoomMembersAdapter.ActionsHandler {
        override fun onMessageClicked(buddy: XmppBuddy) {
            presenter.sendMessageTo(buddy)
        }

        override fun onCallClicked(buddy: XmppBuddy) {
            presenter.call(buddy)
        }

        override fun onRemoveClicked(buddy: XmppBuddy) {
            presenter.removeFromChatRoom(buddy)
        }
    }

    companion object {

        private const val TAG = "ChatRoomMembersScreen"

        /**
         * Public so callers can put the room id into the bundle that onCreate reads.
         */
        const val KEY_CHAT_ROOM_ID = "KEY_CHAT_ROOM_ID"

        private const val KEY_LINEAR_LAYOUT_STATE = "LINEAR_LAYOUT_STATE"
    }
}
