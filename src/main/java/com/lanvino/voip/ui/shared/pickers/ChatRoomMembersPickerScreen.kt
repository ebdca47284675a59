/*
 * Screen half of the room members picker; the presenter holds the list, the chosen buddies and the
 * limit. Taps and search text go to the presenter. The presenter answers with events that redraw
 * the chip line and the list, warn at the limit, or return the result. The adapter reads rows from
 * presenter.dataProvider and checks each row against the presenter's chips, so one notify after a
 * change is enough to redraw.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter

/**
 * Chooses buddies to ask into a room. The arguments name the buddies already in it ("present")
 * and may cap the choice ("max_number_of_choices"); the arguments go back with the chosen buddy
 * keys as "chosen".
 */
@Layout(R.layout.chat_room_members_picker_screen)
open class ChatRoomMembersPickerScreen : AbstractScreen<ChatRoomMembersPickerPresenter>() {

    /**
     * Shows the chosen buddies as one comma-joined line of display names.
     */
    @Inject(R.id.chat_room_members_picker_chips)
    private lateinit var chips: TextView

    @Inject(R.id.chat_room_members_picker_search)
    private lateinit var search: EditText

    @Inject(R.id.chat_room_members_picker_list)
    private lateinit var list: RecyclerView

    @Clickable
    @Inject(R.id.chat_room_members_picker_done)
    private lateinit var done: Button

    private lateinit var adapter: BuddiesAdapter

    /**
     * The launch arguments, kept so the DONE result can carry them back with "chosen" added.
     */
    private lateinit var args: Bundle

    override fun getPresenterClass() = ChatRoomMembersPickerPresenter::class.java

    override fun getTitle(): String = getString(R.string.tInviteMembers)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // With no bundle, an empty one stands in, so the DONE handler can always copy it.
        args = bundle ?: Bundle()
        // Subscribing first lets the events fired by the later calls reach onPresenterEvent.
        presenter.subscribe(this)
        presenter.participantLimit = presenter.calculateParticipantLimit(bundle)
        list.layoutManager = LinearLayoutManager(activity)
        adapter = BuddiesAdapter()
        // A row tap toggles that position; past participantLimit the presenter fires LIMIT_REACHED
        // instead of choosing.
        adapter.setOnItemClickListener { _, position -> presenter.toggle(position) }
        list.adapter = adapter
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty query in filterBy, which shows the whole list
                // again.
                presenter.filterBy(s?.toString())
            }
        })
        // Left until the adapter exists, because the DATA_LOADED handler calls
        // adapter.notifyDataChanged. A missing "present" list means nobody is excluded.
        presenter.setMembers(bundle?.getStringArrayList("present").orEmpty().toSet())
    }

    override fun onDestroy(finishing: Boolean) {
        presenter.unsubscribe()
        super.onDestroy(finishing)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.chat_room_members_picker_done) {
            presenter.accept()
        }
    }

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        when (event.type) {
            AbstractAdvancedPickerPresenter.Events.DATA_LOADED,
            AbstractAdvancedPickerPresenter.Events.CHIPS_CHANGED -> {
                // joinToString uses ", " by default, so two chosen buddies Ann and Bob read "Ann,
                // Bob", and none gives an empty line.
                chips.text = presenter.getChipsDataProvider().chips.joinToString { it.displayName }
                adapter.notifyDataChanged()
            }
            // The event data is the participantLimit that toggle refused to pass, formatted into
            // the message.
            AbstractAdvancedPickerPresenter.Events.LIMIT_REACHED -> toastShort(getString(R.string.tPickerLimitReached, event.data))
            AbstractAdvancedPickerPresenter.Events.DONE -> {
                @Suppress("UNCHECKED_CAST")
                val chosen = (event.data as List<Buddy>).mapTo(ArrayList()) { it.uniqueIdentifier }
                coordinator.flow(Bundle(args).apply { putStringArrayList("chosen", chosen) }).goUp()
            }
            // The changed row arrives as a Long position and is narrowed to Int for the adapter.
            ChatRoomMembersPickerPresenter.ChatRoomMembersPickerPresenterEvents.PRESENCE_CHANGED ->
                adapter.notifyDataChanged((event.data as Long).toInt())
        }
    }

    /**
     * Uses the platform multiple-choice row, whose root view is a CheckedTextView; the cast in
     * ViewHolder depends on that layout.
     */
    private inner class BuddiesAdapter : AbstractRecyclerAdapter<Buddy, BuddiesAdapter.ViewHolder>(
        list, presenter.dataProvider, intArrayOf(android.R.layout.simple_list_item_multiple_choice)
    ) {
        override fun provideNewViewHolder(inflatedView: View, viewType: Int) = ViewHolder(inflatedView)

        override fun onNewViewHolderReady(holder: ViewHolder, viewType: Int) {}

        override fun onUpdateNeeded(holder: ViewHolder, position: Int) {
            val buddy = getItemAt(position)
            holder.name.text = buddy.displayName
            // The check comes from chip membership, not from the view, so rebinding after
            // CHIPS_CHANGED or a scroll shows the current choice.
            holder.name.isChecked = presenter.isChosen(buddy)
        }

        inner class ViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {
            val name = itemView as CheckedTextView
        }
    }
}
