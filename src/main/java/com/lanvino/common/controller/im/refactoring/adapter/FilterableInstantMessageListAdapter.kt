/*
 * Shows the messages that a data provider's filter yields, and redraws the whole list each time
 * the provider's source emits. A query goes to the provider only when it differs from the
 * provider's current one. Results come back through the subscription, are copied and delivered on
 * the main thread, and then replace the list. Rows reuse InstantMessageListAdapter's holder and
 * its bind. The sender line is added for own messages once self info is set, and the article,
 * transfer and image parts are always hidden.
 */
package com.lanvino.common.controller.im.refactoring.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.refactoring.dataprovider.FilterableInstantMessageDataProvider
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The search results of a conversation; a tap on one goes to that message in the conversation.
 */
class FilterableInstantMessageListAdapter(
    private val context: Context,
    private val participantMatcher: ParticipantMatcher,
    private val clickListener: IOnRecyclerViewItemEventsListener,
    private val dataProvider: FilterableInstantMessageDataProvider,
    private val mentionsHelper: ImListAdapterMentionsHelper,
    private val callbacks: ICallbacks
) : RecyclerView.Adapter<InstantMessageListAdapter.MessageViewHolder>() {

    interface ICallbacks {
        fun goToMessage(messageId: Long)
        fun displayBuddy(buddy: XmppBuddy)
    }

    private var items: List<MessageListItemData> = emptyList()
    private var selfInfo: Buddy? = null
    /**
     * The subscription starts at construction, so results show as soon as the provider emits. Each
     * emission is copied into a new list before it moves to the main thread, and errors are passed
     * to CrashInDebug with this adapter's tag.
     */
    private val subscription: Disposable = dataProvider.source
        .map { ArrayList(it) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            items = it
            notifyDataSetChanged()
        }, { CrashInDebug.with(TAG, it) })

    fun filterData(query: String) {
        // A repeated query is skipped, so entering the same text again does not make the provider
        // filter anew.
        if (query != dataProvider.query) {
            dataProvider.filter(query)
        }
    }

    /** Who the own messages in the results are shown from. */
    fun setSelfInfo(selfInfo: Buddy?) {
        this.selfInfo = selfInfo
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstantMessageListAdapter.MessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.conversation_message_item, parent, false)
        val holder = InstantMessageListAdapter.MessageViewHolder(view)
        view.setOnClickListener {
            // adapterPosition can be -1 while the row is being removed; getOrNull turns that into
            // no call.
            items.getOrNull(holder.adapterPosition)?.let { callbacks.goToMessage(it.id) }
        }
        return holder
    }

    override fun onBindViewHolder(holder: InstantMessageListAdapter.MessageViewHolder, position: Int) {
        val item = items[position]
        holder.bind(context, item, participantMatcher, mentionsHelper) { callbacks.displayBuddy(it) }
        val self = selfInfo
        // bind hides the sender for outgoing messages, so own messages get a sender line here,
        // after bind, and only once self info is known.
        if (item.isOutgoing && self != null) {
            holder.sender.visibility = View.VISIBLE
            holder.sender.text = self.displayName
        }
        // Search results show only text, sender and time. These parts are hidden on every bind so
        // that a recycled holder never keeps them.
        holder.article.visibility = View.GONE
        holder.transferButtons.visibility = View.GONE
        holder.image.visibility = View.GONE
    }

    companion object {
        private const val TAG = "FilterableInstantMessageListAdapter"
    }
}
