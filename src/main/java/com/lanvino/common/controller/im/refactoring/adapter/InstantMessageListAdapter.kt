/*
 * Keeps the conversation's messages and date dividers that a data provider emits, and renders them
 * in a RecyclerView with two row types. The provider's source is subscribed at construction. Each
 * emission replaces the whole list on the main thread and then decides whether to scroll to the
 * end or to show a banner for a new message. Selection, loading more, the visible range and
 * answers to file transfers are passed on to the provider. The provider's article extractor fills
 * the link previews and calls back so that the matching row is redrawn. cleanup ends the
 * subscription and detaches from the extractor.
 */
package com.lanvino.common.controller.im.refactoring.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.articles.OnArticleExtractedListener
import com.lanvino.common.controller.im.refactoring.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.db.entities.isWaitingForUserPrompt
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.LinkifyUtils
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import java.io.File

/**
 * The conversation's messages with date dividers: selection, read state of the visible rows,
 * links with their previews, mentions, and the answers to offered files.
 */
class InstantMessageListAdapter(
    private val context: Context,
    private val imageRequester: RequestBuilder<Bitmap>,
    private val options: RequestOptions,
    private val participantMatcher: ParticipantMatcher,
    private val clickListener: IOnRecyclerViewItemEventsListener,
    private val dataProvider: InstantMessageDataProvider,
    private val callback: IInstantMessageListAdapterCallback,
    private val mentionsHelper: ImListAdapterMentionsHelper
) : RecyclerView.Adapter<InstantMessageListAdapter.MessageViewHolder>(), OnArticleExtractedListener {

    /**
     * Implemented by the screen that owns the list. listUpdated gets the position to scroll to, or
     * null when the change needs no scroll.
     */
    interface IInstantMessageListAdapterCallback {
        fun canSendMessage(): Boolean
        fun openFile(filePath: String?)
        fun listUpdated(desiredPosition: Int?)
        fun setMoreMessagesVisibility(visible: Boolean)
        fun acceptIncomingFileClicked(messageListItemData: MessageListItemData)
        fun displayBuddy(buddy: XmppBuddy)
    }

    private var items: List<MessageListItemData> = emptyList()
    private var parseHyperlinks = false
    /**
     * Index of the last row the screen reported as visible. It stays -1 until
     * setCurrentVisibleMessages is first called, and -1 makes new messages scroll to the end.
     */
    private var lastVisibleMessage = -1
    /**
     * Only one message is highlighted at a time. It stays highlighted across list changes until
     * another message is marked.
     */
    private var markedMessageId: Long? = null
    /**
     * URLs already asked of the extractor, so a rebind while a preview is still loading does not
     * request it again. It is kept for the adapter's whole lifetime.
     */
    private val requestedArticles = HashSet<String>()
    private val subscription: Disposable

    init {
        dataProvider.articleExtractor.setListener(this)
        subscription = dataProvider.source
            .map { ArrayList(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onListChanged(it) }, { CrashInDebug.with(TAG, it) })
    }

    private fun onListChanged(newItems: List<MessageListItemData>) {
        // The last message before the swap is compared by id, so a change that keeps the same last
        // message, such as an edit or rows added before it, does not scroll.
        val oldLast = items.lastOrNull()
        val oldSize = items.size
        items = newItems
        notifyDataSetChanged()
        val newLast = newItems.lastOrNull()
        var desiredPosition: Int? = null
        // A new message at the end scrolls there, unless the user reads older messages and it
        // is an unread incoming one: then the banner tells of it.
        if (newLast != null && newLast.id != oldLast?.id) {
            // Example: with 10 old rows and the last visible row at 7, a new unread incoming
            // message shows the banner. With the last visible row at 9, the old end, the list
            // scrolls to index 10 of the new list.
            if (oldLast != null && newLast.isIncoming && !newLast.isRead && lastVisibleMessage in 0 until oldSize - 1) {
                callback.setMoreMessagesVisibility(true)
            } else {
                desiredPosition = newItems.size - 1
            }
        }
        // Called on every emission, with null when no scroll is wanted.
        callback.listUpdated(desiredPosition)
    }

    val selectedMessageCount: Int
        get() = dataProvider.getSelectedMessagesCount()

    val selectedMessageCountObservable: Observable<Int>
        get() = dataProvider.getSelectedMessageCountObservable()

    fun toggleSelectionByIndex(position: Int) {
        // Out-of-range positions and divider rows are ignored, because a divider has no message to
        // select.
        val item = items.getOrNull(position) ?: return
        if (!item.isDateDivider) {
            dataProvider.toggleSelection(item.id)
        }
    }

    fun clearSelection() = dataProvider.clearSelection()

    /** Highlights the message and gives its position, or -1 when it is not loaded. */
    fun markMessageAndGetPosition(messageId: Long): Int {
        // Only a message row can match, never a divider.
        val position = items.indexOfFirst { it.id == messageId && !it.isDateDivider }
        if (position >= 0) {
            markedMessageId = messageId
            // A full refresh also removes the highlight from the row marked before.
            notifyDataSetChanged()
        }
        return position
    }

    fun parseHyperlinks(parse: Boolean) {
        if (parseHyperlinks != parse) {
            parseHyperlinks = parse
            notifyDataSetChanged()
        }
    }

    fun loadMoreMessages() = dataProvider.loadMoreMessages()

    fun setCurrentVisibleMessages(first: Int, last: Int) {
        // Kept for the banner decision in onListChanged.
        lastVisibleMessage = last
        dataProvider.setVisibleMessages(first, last)
    }

    fun cleanup() {
        subscription.dispose()
        dataProvider.articleExtractor.setListener(null)
        dataProvider.articleExtractor.stop(false)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int =
        if (items[position].isDateDivider) VIEW_TYPE_DIVIDER else VIEW_TYPE_MESSAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val layout = if (viewType == VIEW_TYPE_DIVIDER) R.layout.conversation_date_divider_item else R.layout.conversation_message_item
        val holder = MessageViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        // The position is read from adapterPosition at click time, so it follows later inserts.
        // Returning true from the long click consumes the event.
        holder.itemView.setOnClickListener { clickListener.onItemClick(it, holder.adapterPosition) }
        holder.itemView.setOnLongClickListener {
            clickListener.onItemLongClick(it, holder.adapterPosition)
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val item = items[position]
        if (item.isDateDivider) {
            holder.text.text = item.message
            return
        }
        holder.bind(context, item, participantMatcher, mentionsHelper) { callback.displayBuddy(it) }
        // The activated state draws a row as selected or as the marked message.
        holder.itemView.isActivated = item.selected || item.id == markedMessageId
        // Links are added again on each bind because the holder may have shown another message.
        // Without links, the preview is hidden so that a recycled row does not keep an old one.
        if (parseHyperlinks && LinkifyUtils.isLinksSupportedFor(context, item.msgType)) {
            LinkifyUtils.addLinks(holder.text)
            holder.text.movementMethod = LinkMovementMethod.getInstance()
            bindArticle(holder, item)
        } else {
            holder.article.visibility = View.GONE
        }
        bindTransfer(holder, item)
    }

    private fun bindArticle(holder: MessageViewHolder, item: MessageListItemData) {
        // The preview is hidden first, so a row whose preview is missing, failed or still loading
        // shows none.
        holder.article.visibility = View.GONE
        val matcher = Patterns.WEB_URL.matcher(item.message)
        // Only the first URL in the message gets a preview.
        if (!matcher.find()) return
        val url = LinkifyUtils.transformUrl(matcher.group())
        val result = dataProvider.articleExtractor.getArticleInfo(url)
        // null means the extractor has nothing for this URL yet. The request carries the message
        // id as text, which onArticleExtracted matches back to a row.
        if (result == null) {
            if (requestedArticles.add(url)) {
                dataProvider.articleExtractor.loadArticleData(url, item.id.toString())
            }
        } else if (result.isSuccess && !result.isVccs) {
            // The preview is shown only for a successful result that does not have isVccs set.
            holder.article.visibility = View.VISIBLE
            holder.articleTitle.text = result.title
            holder.articleDetails.text = result.details
            if (result.photoUrl != null) {
                imageRequester.clone().load(result.photoUrl).apply(options).into(holder.articlePhoto)
            } else {
                holder.articlePhoto.setImageResource(R.drawable.article_photo_placeholder)
            }
        }
    }

    private fun bindTransfer(holder: MessageViewHolder, item: MessageListItemData) {
        // status packs the transfer direction in its low byte and the state in bits 8 to 11. For
        // example, a status of 0x0302 gives direction 0x02 and state 0x300.
        val direction = item.status and 0xFF
        val state = item.status and 0xF00
        val waiting = isWaitingForUserPrompt(item)
        val failed = direction == InstantMessageData.TRANSFER_OUTGOING && state == InstantMessageData.TRANSFER_FAILED
        // The button row is visible when the transfer waits for the user's answer (accept and
        // decline) or when an outgoing transfer failed (retry).
        holder.transferButtons.visibility = if (waiting || failed) View.VISIBLE else View.GONE
        holder.accept.visibility = if (waiting) View.VISIBLE else View.GONE
        holder.decline.visibility = if (waiting) View.VISIBLE else View.GONE
        holder.retry.visibility = if (failed) View.VISIBLE else View.GONE
        // Listeners are set on every bind, even on hidden buttons, and each captures this item, so
        // a recycled holder acts on its current message.
        holder.accept.setOnClickListener { callback.acceptIncomingFileClicked(item) }
        holder.decline.setOnClickListener { dataProvider.reject(item) }
        // Retry happens only when the screen says a message can be sent; otherwise the tap does
        // nothing.
        holder.retry.setOnClickListener { if (callback.canSendMessage()) dataProvider.retry(item) }

        val done = state == InstantMessageData.TRANSFER_DONE || state == InstantMessageData.TRANSFER_DONE_IMAGE
        holder.image.visibility = View.GONE
        if (!done) {
            // The listener is cleared so that a recycled row does not open another message's file.
            holder.text.setOnClickListener(null)
            return
        }
        holder.text.setOnClickListener { callback.openFile(item.filePath) }
        // An incoming file already marked as an image shows the picture. Other incoming files are
        // checked from the file itself, and outgoing files show no image.
        if (direction == InstantMessageData.TRANSFER_INCOMING && state == InstantMessageData.TRANSFER_DONE_IMAGE) {
            holder.image.visibility = View.VISIBLE
            imageRequester.clone().load(File(item.filePath)).apply(options).into(holder.image)
        } else if (direction == InstantMessageData.TRANSFER_INCOMING) {
            // Whether a received file is a picture is found once, from the file itself.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // inJustDecodeBounds reads only the image header, so no bitmap is allocated. outWidth
            // stays at or below zero when the file cannot be decoded as an image.
            BitmapFactory.decodeFile(item.filePath, bounds)
            if (bounds.outWidth > 0) dataProvider.incomingFileIsImage(item) else dataProvider.incomingFileIsNotImage(item)
        }
    }

    override fun onArticleExtracted(pResult: ArticleResult) {
        // This matches the message id that bindArticle passed as text. Only that row is redrawn,
        // and its bind asks the extractor for the result again.
        val position = items.indexOfFirst { it.id.toString() == pResult.messageId }
        if (position >= 0) {
            notifyItemChanged(position)
        }
    }

    /** A message row, or a divider row that has only its text. */
    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * text is found at once because divider rows have it too. The other views are looked up
         * lazily, so divider holders, which lack them, never search for them.
         */
        val text: TextView = view.findViewById(R.id.message_item_text)
        val sender: TextView by lazy { view.findViewById<TextView>(R.id.message_item_sender) }
        val time: TextView by lazy { view.findViewById<TextView>(R.id.message_item_time) }
        val article: View by lazy { view.findViewById<View>(R.id.message_item_article) }
        val articlePhoto: ImageView by lazy { view.findViewById<ImageView>(R.id.message_item_article_photo) }
        val articleTitle: TextView by lazy { view.findViewById<TextView>(R.id.message_item_article_title) }
        val articleDetails: TextView by lazy { view.findViewById<TextView>(R.id.message_item_article_details) }
        val image: ImageView by lazy { view.findViewById<ImageView>(R.id.message_item_image) }
        val transferButtons: View by lazy { view.findViewById<View>(R.id.message_item_transfer_buttons) }
        val accept: TextView by lazy { view.findViewById<TextView>(R.id.message_item_accept) }
        val decline: TextView by lazy { view.findViewById<TextView>(R.id.message_item_decline) }
        val retry: TextView by lazy { view.findViewById<TextView>(R.id.message_item_retry) }

        /** Text with its mentions, sender and time; outgoing messages sit at the end. */
        fun bind(
            context: Context,
            item: MessageListItemData,
            matcher: ParticipantMatcher,
            mentionsHelper: ImListAdapterMentionsHelper,
            onBuddyClicked: (XmppBuddy) -> Unit
        ) {
            val mentionColor = ContextCompat.getColor(context, R.color.message_mention)
            // The room flag goes along to mention processing, and a tapped mention calls
            // onBuddyClicked.
            text.text = mentionsHelper.processMentions(item.message, mentionColor, item.isRoom, onBuddyClicked)
            (itemView as android.widget.LinearLayout).gravity =
                if (item.isOutgoing) android.view.Gravity.END else android.view.Gravity.START
            // The sender is shown only for incoming room messages. It uses the matched
            // participant's name first, then the item's display name, and then the jid when that
            // name is empty.
            if (item.isRoom && item.isIncoming) {
                sender.visibility = View.VISIBLE
                sender.text = matcher.match(MatcherKey(item.jid))?.displayName
                    ?: if (item.displayName.isNotEmpty()) item.displayName else item.jid
            } else {
                sender.visibility = View.GONE
            }
            // The time follows the device's locale and its 12- or 24-hour setting.
            time.text = DateFormat.getTimeFormat(context).format(item.time)
        }
    }

    companion object {
        private const val TAG = "InstantMessageListAdapter"
        /**
         * Divider rows use the divider layout, which has only the text view.
         */
        private const val VIEW_TYPE_MESSAGE = 0
        private const val VIEW_TYPE_DIVIDER = 1
    }
}
