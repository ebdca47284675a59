/*
 * Supplies the mention suggestions for a chat room input: XMPP buddies whose keys are in the set
 * given to setBuddyKeys, sorted by the contact sort setting, followed by the known at items sorted
 * by their at text. SimpleFilter builds this full list lazily and caches it in mUnfilteredData.
 * setBuddyKeys and buddy list updates clear that cache and notify registered observers. Each
 * filter result replaces mData, which getCount, getItem and getView read. Only queries that start
 * with "@" produce results.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView

import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.IObservable
import com.lanvino.voip.R

class ChatRoomMentionsAdapter(
    private val context: Context,
    private val settings: Settings,
    private val buddyController: IBuddyCtrlEvents,
    buddyObservable: IObservable<IBuddyCtrlObserver>
) : ListAdapter, Filterable {

    /**
     * Items currently shown; stays empty until the first filter result is published, so getCount
     * is 0 before any filtering.
     */
    private var mData: List<ChatRoomMentionItem> = emptyList()

    private val mDataSetObservable: DataSetObservable

    private var buddyKeys: Set<String>

    // cached result of fetchData(), reset when the buddy keys or the buddy list change
    private var mUnfilteredData: List<ChatRoomMentionItem>? = null

    private val mFilter: SimpleFilter

    /**
     * Kept in a field so the adapter holds its own reference to the observer that init registers
     * through attachWeakObserver.
     */
    private var mBuddyCtrlObserver = object : IBuddyCtrlObserver {
        override fun onBuddyListUpdated() {
            // Dropping the cache makes the next performFiltering call rebuild the list from
            // allBuddies; mData itself is left unchanged here.
            mUnfilteredData = null
            notifyDataSetChanged()
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            // only refresh when the changed buddy is currently shown
            val contains = mData.any { it.buddy == buddy }
            if (contains) {
                notifyDataSetChanged()
            }
        }

        override fun onBuddyFilterChanged(aBuddyFilterType: IBuddyCtrlEvents.EBuddyFilterType?) {}
    }

    init {
        buddyObservable.attachWeakObserver(mBuddyCtrlObserver)

        buddyKeys = emptySet()
        mData = emptyList()
        mDataSetObservable = DataSetObservable()
        mFilter = SimpleFilter()
    }

    /**
     * Keys are compared against BuddyKeyUtils.getNewBuddyKey of each XMPP buddy in fetchData; the
     * shown items keep their old contents until the next filtering pass.
     */
    fun setBuddyKeys(buddyKeys: Set<String>) {
        this.buddyKeys = buddyKeys
        mUnfilteredData = null
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reusing convertView without checking it is safe only because getViewTypeCount is 1, so
        // every recycled view comes from the same layout.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.chat_room_mention_item, parent, false)
        val wrapper = getItem(position) as ChatRoomMentionItem
        bind(view, wrapper)

        return view
    }

    /**
     * An item carries either a buddy or an at item; when buddy is null the at item is required,
     * and the two containers are toggled so a recycled view never shows both.
     */
    private fun bind(view: View, wrapper: ChatRoomMentionItem) {
        val buddyContainer = view.findViewById<View>(R.id.buddy_container)
        val atContainer = view.findViewById<View>(R.id.at_container)
        if (wrapper.buddy != null) {
            buddyContainer.visibility = View.VISIBLE
            atContainer.visibility = View.GONE
            bindBuddy(view, wrapper.buddy)
        } else {
            buddyContainer.visibility = View.GONE
            atContainer.visibility = View.VISIBLE
            bindAtItem(view, wrapper.atItem!!)
        }
    }

    private fun bindBuddy(view: View, buddy: XmppBuddy) {
        val avatar = view.findViewById(R.id.avatar) as ImageView
        val displayName = view.findViewById(R.id.display_name) as TextView
        val presenceImage = view.findViewById(R.id.presence_image) as ImageView
        // The default avatar is set explicitly so a recycled view does not keep the previous
        // buddy's bitmap.
        if (buddy.avatarIcon != null) avatar.setImageBitmap(buddy.avatarIcon) else avatar.setImageDrawable(AndroidUtils.getDrawable(context, R.drawable.default_avatar))
        displayName.text = buddy.displayName
        presenceImage.setImageDrawable(buddy.getPresenceIcon(context))
    }

    private fun bindAtItem(view: View, atItem: ChatRoomMentionAtItem) {
        val description = view.findViewById(R.id.notify_whom_text) as TextView
        description.text = atItem.description
        val atText = view.findViewById(R.id.at_text) as TextView
        atText.text = atItem.atText
    }

    /**
     * Filtering on buddyType before the cast ensures the cast to XmppBuddy only sees XMPP buddies.
     */
    private fun fetchData(): List<ChatRoomMentionItem> {
        val buddies = buddyController.allBuddies
            .filter { it.buddyType == Buddy.EBuddyType.XMPP }
            .map { it as XmppBuddy }
            .filter { buddyKeys.contains(BuddyKeyUtils.getNewBuddyKey(it)) }
            .sortedWith(BuddyComparator(ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder))))
            .map { ChatRoomMentionItem(it, null) }
        val atItems = ChatRoomMentionAtItem.getKnownItems(context)
            .sortedBy { it.atText }
            .map { ChatRoomMentionItem(null, it) }
        // Buddies always come first, then at items; for example two matching buddies and one at
        // item give positions 0 and 1 for buddies and 2 for the at item.
        return buddies + atItems
    }

    override fun getCount(): Int {
        return mData.size
    }

    override fun isEmpty(): Boolean {
        return mData.isEmpty()
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {
        mDataSetObservable.registerObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
        mDataSetObservable.unregisterObserver(observer)
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    fun notifyDataSetChanged() {
        mDataSetObservable.notifyChanged()
    }

    fun notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated()
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    /**
     * Ids are just positions, which is why hasStableIds returns false.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    inner class SimpleFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // Builds the full list only when the cache was cleared or never filled; later queries
            // reuse it.
            if (mUnfilteredData == null) {
                mUnfilteredData = fetchData()
            }
            val list = mUnfilteredData!!

            val newValues = filter(list, constraint)
            results.values = newValues
            results.count = newValues.size
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The cast holds because performFiltering always stores a List of items in values.
            mData = results.values as List<ChatRoomMentionItem>
            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged()
            } else {
                notifyDataSetInvalidated()
            }
        }
    }

    companion object {

        private fun matches(item: ChatRoomMentionItem, atSearchString: CharSequence): Boolean {
            return when {
                // Buddies are matched without the leading "@": "@ann" becomes "ann", while at
                // items see the whole query.
                item.buddy != null -> matches(item.buddy, atSearchString.drop(1))
                else -> matches(item.atItem!!, atSearchString)
            }
        }

        private fun matches(buddy: XmppBuddy, searchStringWithoutAt: CharSequence): Boolean {
            // A buddy matches when any of first name, last name, display name or IM address starts
            // with the query, ignoring case; null fields count as no match.
            val prefixMatch = listOf(buddy.firstName, buddy.lastName, buddy.displayName, buddy.imAddress)
                .any { it?.startsWith(searchStringWithoutAt, ignoreCase = true) ?: false }
            if (prefixMatch) {
                return true
            }

            // For example "@ann s" becomes "ann s", which can still match by prefix above but
            // never by the matcher below.
            if (searchStringWithoutAt.contains(' ')) {
                // patterns containing spaces cannot be matched
                return false
            }

            /*
             * At this point it has to match the string in a random place, but not the start of all fields.
             */

            val matcher = FilterQueryMatcher(searchStringWithoutAt.toString())
            // Otherwise FilterQueryMatcher decides using the display name alone.
            return matcher.isMatch(buddy.displayName!!)
        }

        private fun matches(atItem: ChatRoomMentionAtItem, prefixIncludesAt: CharSequence): Boolean {
            // The at text is compared with the full query including "@", so "@al" matches an at
            // text beginning with "@al".
            return atItem.atText.startsWith(prefixIncludesAt, ignoreCase = true)
                    || atItem.description.startsWith(prefixIncludesAt.trim(), ignoreCase = true)
        }

        fun filter(list: List<ChatRoomMentionItem>, atSearchString: CharSequence?): List<ChatRoomMentionItem> {
            // Null or queries without a leading "@", such as "ann", yield an empty list whatever
            // the data.
            return if (atSearchString?.startsWith("@") != true) {
                emptyList()
            } else list.filter { matches(it, atSearchString) }
        }
    }
}
