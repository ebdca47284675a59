/*
 * Shows the members of a chat room in a RecyclerView. Each row has an avatar, a presence icon,
 * names highlighted for the search query, and an area that expands to show call, message and
 * remove buttons, whose clicks go to ActionsHandler. Members come from
 * ChatRoomMembersDataProvider. Changes in the provider's data and in the watched settings lead to
 * notifyDataChanged, which rebinds rows through onUpdateNeeded and ViewHolder.bindToModel. Which
 * rows are expanded is kept in the shared State object, not in the view holders, so it survives
 * view recycling.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.voip.R
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.tintWithColorRes
import com.lanvino.common.ui.util.ContactsSearchQueryColorizer
import com.lanvino.common.ui.util.ExpandableAreaController
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IDataChangeListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.voip.ui.main.contacts.ContactUiHelper

class ChatRoomMembersAdapter(
    private val settings: Settings,
    recyclerView: RecyclerView,
    val actionsHandler: ActionsHandler,
    private val chatRoomMembersDataProvider: ChatRoomMembersDataProvider,
    private val state: State
) : AbstractMultiSelectRecyclerAdapter<XmppBuddy, ChatRoomMembersAdapter.ViewHolder>(
    recyclerView,
    chatRoomMembersDataProvider,
    R.layout.chat_room_members_list_item
) {

    /**
     * Each icon is loaded and tinted with primary_accent once per adapter, and every ViewHolder's
     * buttons use the same instance.
     */
    private val callDrawable = getTintedDrawable(recyclerView.context, R.drawable.btn_call_small)
    private val messageDrawable = getTintedDrawable(recyclerView.context, R.drawable.vccs_message)
    private val removeDrawable = getTintedDrawable(recyclerView.context, R.drawable.vccs_delite)
    /**
     * A var because mSettingsObserver replaces it when the brand tint setting changes, so rows
     * bound later use the new color.
     */
    private var searchQueryColorizer = ContactsSearchQueryColorizer(
        Coloring.get().decodeColor(settings.getStr(ESetting.ColorBrandTint))
    )

    /**
     * The !! makes a missing drawable resource throw here, while the adapter is being built.
     */
    private fun getTintedDrawable(context: Context, @DrawableRes id: Int): Drawable {
        val drawable = context.getDrawable(id)!!
        return tintWithColorRes(drawable, context, R.color.primary_accent)
    }

    override fun provideNewViewHolder(inflatedView: View, viewType: Int) = ViewHolder(inflatedView)

    /**
     * If the provider has no item at this position, nothing is bound and the view keeps whatever
     * it showed before.
     */
    override fun onUpdateNeeded(viewHolder: ViewHolder, position: Int) {
        val buddy = mDataProvider.getItemAt(position) ?: return
        viewHolder.bindToModel(buddy)
    }

    override fun onNewViewHolderReady(viewHolder: ViewHolder, viewType: Int) {

    }

    /**
     * Watches sort order, display order and brand tint, as registered in init.
     */
    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>?) {
            // A null set fails the == true check, so the colorizer is kept, but the list is still
            // refreshed below.
            if (changedSettings?.contains(ESetting.ColorBrandTint) == true) {
                searchQueryColorizer = ContactsSearchQueryColorizer(
                    Coloring.get().decodeColor(settings.getStr(ESetting.ColorBrandTint))
                )
            }
            notifyDataChanged()
        }

        override fun onOwnerChanged() {

        }
    }

    /**
     * Only itemChanged refreshes a single position; additions, removals and bulk changes refresh
     * the whole list.
     */
    private val mDataChangeListener = object : IDataChangeListener {

        override fun itemAdded(position: Int) {
            notifyDataChanged()
        }

        override fun itemRemoved(position: Int) {
            notifyDataChanged()
        }

        override fun itemChanged(position: Int) {
            notifyDataChanged(position)
        }

        override fun dataChanged() {
            notifyDataChanged()
        }
    }

    private val dataProviderListener = object : IFilterableDataProvider.DataProviderListener {

        // Refreshes whether or not the loaded data is empty.
        override fun onDataLoaded(isEmpty: Boolean) {
            notifyDataChanged()
        }

        override fun onDataLoading() {
        }
    }

    /**
     * Must stay below the three listener properties. Kotlin runs property initializers and init
     * blocks in declaration order, so moving it up would attach listeners that are still null.
     */
    init {
        settings.attachWeakObserver(
            mSettingsObserver, setOf(
                ESetting.ContactSortOrder,
                ESetting.ContactDisplayOrder,
                ESetting.ColorBrandTint
            )
        )
        chatRoomMembersDataProvider.attachWeakListener(dataProviderListener)
        chatRoomMembersDataProvider.getObservable().attachWeakObserver(mDataChangeListener)
    }

    interface ActionsHandler {

        fun onCallClicked(buddy: XmppBuddy)

        fun onMessageClicked(buddy: XmppBuddy)

        fun onRemoveClicked(buddy: XmppBuddy)
    }

    /**
     * Shared by all view holders and held outside the adapter's rows. Expansion is looked up by
     * Buddy equality, so a member keeps its expanded state when its row is recycled or rebound.
     */
    class State {
        val expandedItems = mutableSetOf<Buddy>()
    }

    inner class ViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {

        private val avatar: ImageView = itemView.findViewById(R.id.chat_room_members_item_avatar)
        private val presence: ImageView = itemView.findViewById(R.id.chat_room_members_item_presence_image)
        private val name1: TextView = itemView.findViewById(R.id.chat_room_members_item_name1)
        private val nameSpacer: TextView = itemView.findViewById(R.id.chat_room_members_item_name_spacer)
        private val name2: TextView = itemView.findViewById(R.id.chat_room_members_item_name2)
        private val moreArrow: View = itemView.findViewById(R.id.chat_room_members_item_more)
        private val moreContainer: View = itemView.findViewById(R.id.chat_room_members_item_more_container)
        private val expandableAreaController = ExpandableAreaController(moreArrow, moreContainer, ::onExpandChanged)
        private val btnCall: Button = itemView.findViewById(R.id.chat_room_members_item_action_call)
        private val btnMessage: Button = itemView.findViewById(R.id.chat_room_members_item_action_message)
        private val btnRemove: Button = itemView.findViewById(R.id.chat_room_members_item_action_remove)

        private val firstName: TextView
        private val lastName: TextView

        init {
            // name1 holds whichever name the display order puts first
            val order = ContactNamesArrangement.fromRawIntValue(settings.getInt(ESetting.ContactDisplayOrder))
            val isFirstNameFirst = (order == ContactNamesArrangement.FirstNameThenLastName)
            firstName = if (isFirstNameFirst) name1 else name2
            lastName = if (isFirstNameFirst) name2 else name1

            btnCall.setCompoundDrawablesRelativeWithIntrinsicBounds(callDrawable, null, null, null)
            btnMessage.setCompoundDrawablesRelativeWithIntrinsicBounds(messageDrawable, null, null, null)
            btnRemove.setCompoundDrawablesRelativeWithIntrinsicBounds(removeDrawable, null, null, null)

            // The listeners read buddy at click time, so a recycled holder acts on the member it
            // shows now. Before the first bind, buddy is null and a click does nothing.
            btnCall.setOnClickListener { buddy?.let { actionsHandler.onCallClicked(it) } }
            btnMessage.setOnClickListener { buddy?.let { actionsHandler.onMessageClicked(it) } }
            btnRemove.setOnClickListener { buddy?.let { actionsHandler.onRemoveClicked(it) } }
        }

        var buddy: XmppBuddy? = null

        fun bindToModel(buddy: XmppBuddy) {
            this.buddy = buddy

            if (buddy.avatarIcon != null) {
                avatar.setImageBitmap(buddy.avatarIcon)
            } else {
                avatar.setImageDrawable(avatar.context.getDrawable(R.drawable.default_avatar))
            }

            presence.setImageDrawable(buddy.getPresenceIcon(presence.context))

            firstName.text = buddy.firstName
            lastName.text = buddy.lastName

            // name1 is whichever name comes first. When it is empty, the spacer is hidden with it
            // so the second name isn't shown after a gap. Example: with first name first and no
            // first name, only the last name shows.
            if (name1.text.isNullOrEmpty()) {
                name1.visibility = View.GONE
                nameSpacer.visibility = View.GONE
            } else {
                name1.visibility = View.VISIBLE
                nameSpacer.visibility = View.VISIBLE
            }

            // Applies typefaces to the first and last name views according to the current sort
            // order setting.
            ContactUiHelper.signifySortOrderWithTypeface(firstName, lastName,
                ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder))
            )

            // Built from the provider's current search query, and its tokens are highlighted in
            // both name views.
            val filterMatcher = FilterQueryMatcher(chatRoomMembersDataProvider.searchQuery)

            searchQueryColorizer.colorizeContactQuerySearch(name1, filterMatcher.queryTokens)
            searchQueryColorizer.colorizeContactQuerySearch(name2, filterMatcher.queryTokens)

            // Restores this member's expanded state, because the holder may have been showing a
            // different member before.
            expandableAreaController.setExpanded(state.expandedItems.contains(buddy))

            // The check != false is true when vCard is null, phoneList is null or the list is
            // empty, and in each of those cases the call button is hidden. It shows only for a
            // non-empty phone list.
            btnCall.visibility = if (buddy.vCard?.phoneList?.isEmpty() != false) View.GONE else View.VISIBLE
            // The remove button is hidden on every bind.
            btnRemove.visibility = View.GONE
        }

        /**
         * Called by ExpandableAreaController when the area opens or closes. It records the change
         * in the shared State and does nothing if no member has been bound yet.
         */
        fun onExpandChanged(isExpanded: Boolean) {
            val currentBuddy = buddy ?: return
            if (isExpanded) {
                state.expandedItems.add(currentBuddy)
            } else {
                state.expandedItems.remove(currentBuddy)
            }
        }
    }

}
