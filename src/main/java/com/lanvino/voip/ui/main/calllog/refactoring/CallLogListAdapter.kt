/*
 * Binds call log entries to a RecyclerView using three row layouts: a group card, a plain call
 * detail row, and a call detail row with recording info and buttons. getItemViewType picks a
 * layout for each position from the item's flags, provideNewViewHolder builds the matching holder,
 * and onUpdateNeeded casts the holder and item back and hands them to one of three update methods.
 * Those methods fill every view on each bind, because holders are reused across positions. Callers
 * set the public listener properties before binding, since each bind reads them to attach click
 * handlers that report the holder's current adapter position.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.graphics.Color
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.ContextMenu
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.kotlin.setGone
import com.lanvino.common.util.kotlin.setInvisible
import com.lanvino.common.util.kotlin.setVisible
import com.lanvino.voip.R

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The layouts passed to the base class are listed in the same order as the view type constants
 * below: group, content, then content with recording.
 */
class CallLogListAdapter(recyclerView: RecyclerView,
                         dataProvider: ISimpleDataProvider<CallLogItemModel>):
        AbstractRecyclerAdapter<CallLogItemModel, AbstractRecyclerAdapter.AbstractViewHolder>(
                recyclerView,
                dataProvider,
                intArrayOf(R.layout.calllog_list_item_group,
                           R.layout.calllog_list_item_content,
                           R.layout.calllog_list_item_content_record)) {

    /**
     * The values 0, 1 and 2 match the positions of the three layouts in the constructor's array.
     */
    companion object {
        private const val TYPE_ITEM_GROUP = 0
        private const val TYPE_ITEM_CONTENT = 1
        private const val TYPE_ITEM_CONTENT_RECORD = 2
    }

    /**
     * The child views are looked up once, when the holder is created, and reused on every bind.
     * Like the other two holders, it returns false from the base hooks hasDivider, isLongClickable
     * and isClickable; taps are wired onto child views in the update methods instead.
     */
    class GroupViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.calllog_list_item_group_card)
        val contactPhoto: CircleImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_photo)
        val contactPresence: ImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_presence)
        val recordIndicator: ImageView = itemView.findViewById(R.id.calllog_list_item_group_record_indicator)
        val displayName: TextView = itemView.findViewById(R.id.calllog_list_item_group_display_name)
        val callTypeIcons: CallTypeView = itemView.findViewById(R.id.calllog_list_item_group_call_type_icons)
        val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_group_call_info)
        val callButton: ImageView = itemView.findViewById(R.id.calllog_list_item_group_call_button)

        override fun hasDivider() = false
        override fun isLongClickable() = false
        override fun isClickable() = false
    }

    /**
     * Holds a single call's details, for an item whose recording info is hidden.
     */
    class ContentViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        val callTypeIcon: ImageView = itemView.findViewById(R.id.calllog_list_item_content_call_type_icon)
        val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_info)
        val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_duration)
        val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_date)
        val callForwardedInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_forwarded_info)

        override fun hasDivider() = false
        override fun isLongClickable() = false
        override fun isClickable() = false
    }

    /**
     * Holds a single call's details plus recording info and the delete, save, share and play
     * buttons.
     */
    class ContentRecordViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        val callTypeIcon: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_call_type_icon)
        val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_info)
        val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_duration)
        val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_date)
        val recordInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_file_info)
        val deleteButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_delete_button)
        val saveButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_save_button)
        val shareButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_share_button)
        val playButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_play_button)

        override fun hasDivider() = false
        override fun isLongClickable() = false
        override fun isClickable() = false
    }

    /**
     * Each listener gets the clicked view and the holder's adapterPosition at the moment of the
     * click. A handler only captures the listener value present at bind time, so setting or
     * replacing one later affects a row only after it is bound again.
     */
    var onCreateContextMenuListener: ((menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?, position: Int) -> Any)? = null
    var onItemClickListener: ((view: View, position: Int) -> Any)? = null
    var onItemContactButtonClickListener: ((view: View, position: Int) -> Any)? = null
    var onItemCallButtonClickListener: ((view: View, position: Int) -> Any)? = null
    var onItemDeleteRecordButtonClickListener: ((view: View, position: Int) -> Any)? = null
    var onItemSaveRecordButtonClickListener: ((view: View, position: Int) -> Any)? = null
    var onItemShareRecordButtonClickListener: ((view: View, position: Int) -> Any)? = null
    var onItemPlayRecordButtonClickListener: ((view: View, position: Int) -> Any)? = null

    /**
     * The brand color is read from settings once, when the adapter is built, so a later settings
     * change is not reflected by this adapter.
     */
    private val mBrandColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault))

    /**
     * getItemAt must return non-null here, or the !! throws. The group check comes first, so an
     * item with isGroup true gets the group layout whatever its class.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItemAt(position)!!
        when {
            item.isGroup -> return TYPE_ITEM_GROUP
            // Content items pick the record layout only when isRecordInfoVisible is true; any
            // other non-group item falls back to the plain content layout.
            item is CallLogContentItem -> {
                return when (item.isRecordInfoVisible) {
                    true -> TYPE_ITEM_CONTENT_RECORD
                    false -> TYPE_ITEM_CONTENT
                }
            }
            else -> return TYPE_ITEM_CONTENT
        }
    }

    /**
     * Any view type other than the three constants yields null.
     */
    override fun provideNewViewHolder(inflatedView: View, viewType: Int): AbstractViewHolder? {
        return when (viewType) {
            TYPE_ITEM_GROUP -> GroupViewHolder(inflatedView)
            TYPE_ITEM_CONTENT -> ContentViewHolder(inflatedView)
            TYPE_ITEM_CONTENT_RECORD -> ContentRecordViewHolder(inflatedView)
            else -> null
        }
    }

    /**
     * Nothing is set up per holder here; all binding happens per position in onUpdateNeeded.
     */
    override fun onNewViewHolderReady(viewHolder: AbstractViewHolder, viewType: Int) {
    }

    /**
     * The casts require group positions to hold a CallLogGroupItem and both content types to hold
     * a CallLogContentItem, or they throw. A view type that matches no branch leaves the holder
     * untouched.
     */
    override fun onUpdateNeeded(viewHolder: AbstractViewHolder, position: Int) {
        when (viewHolder.itemViewType) {
            TYPE_ITEM_GROUP -> {
                viewHolder as GroupViewHolder
                val dataItem = getItemAt(position) as CallLogGroupItem
                updateGroupViewHolder(viewHolder, dataItem)
            }
            TYPE_ITEM_CONTENT -> {
                viewHolder as ContentViewHolder
                val dataItem = getItemAt(position) as CallLogContentItem
                updateContentViewHolder(viewHolder, dataItem)
            }
            TYPE_ITEM_CONTENT_RECORD -> {
                viewHolder as ContentRecordViewHolder
                val dataItem = getItemAt(position) as CallLogContentItem
                updateContentRecordViewHolder(viewHolder, dataItem)
            }
        }
    }

    private fun updateGroupViewHolder(viewHolder: GroupViewHolder, dataItem: CallLogGroupItem) {

        val cardView = viewHolder.cardView
        val contactPhoto = viewHolder.contactPhoto
        val contactPresence = viewHolder.contactPresence
        val recordIndicator = viewHolder.recordIndicator
        val displayName = viewHolder.displayName
        val callInfo = viewHolder.callInfo
        val callTypeIcons = viewHolder.callTypeIcons
        val callButton = viewHolder.callButton

        // Both branches assign a color, so a reused card never keeps the selection color from a
        // previous item.
        cardView.setCardBackgroundColor(if (dataItem.isSelected) mBrandColor else Color.WHITE)

        displayName.text = dataItem.displayName

        // Gone removes the icon strip from the layout entirely. The presence and record indicators
        // further down use invisible, which keeps their space.
        callTypeIcons.run {
            if (dataItem.isCallTypeIconsVisible) {
                setVisible()
                // The strip is cleared before adding, because a reused view still holds the
                // previous item's icons.
                clear()
                dataItem.callTypes.forEach {
                    add(it)
                }
                // Asks for a new layout pass so the view is measured again after its set of icons
                // changes.
                requestLayout()
            } else {
                setGone()
            }
        }

        callInfo.run {
            if (dataItem.isCallInfoVisible) {
                text = dataItem.callInfo
                setVisible()
            } else {
                setGone()
            }
        }

        // A bitmap wins when present. Otherwise the first matching case applies: a hosted
        // conference, then a conference, then voice mail, then the default avatar. For example,
        // isConference true, hostedCollab false and isVoiceMail true gives the conference icon.
        dataItem.contactPhoto?.let { contactPhoto.setImageBitmap(it) }
                ?: when {
                    dataItem.isConference && dataItem.hostedCollab -> contactPhoto.setImageResource(R.drawable.ic_calllog_hosted_conference)
                    dataItem.isConference -> contactPhoto.setImageResource(R.drawable.ic_calllog_conference)
                    dataItem.isVoiceMail -> contactPhoto.setImageResource(R.drawable.ic_voice_mail)
                    else -> contactPhoto.setImageResource(R.drawable.default_avatar)
                }

        contactPresence.setImageDrawable(dataItem.contactPresence)

        when (dataItem.isContactPresenceVisible) {
            true -> contactPresence.setVisible()
            false -> contactPresence.setInvisible()
        }


        when (dataItem.isRecordIndicatorVisible) {
            true -> recordIndicator.setVisible()
            false -> recordIndicator.setInvisible()
        }


        // The card's context menu and click handlers, and the photo's click handler, are attached
        // only when the matching listener is set at bind time.
        onCreateContextMenuListener?.let { onCreateContextMenuListener ->
            cardView.setOnCreateContextMenuListener { menu, view, menuInfo ->
                onCreateContextMenuListener(menu, view, menuInfo, viewHolder.adapterPosition)
            }
        }

        onItemClickListener?.let { onItemClickListener ->
            cardView.setOnClickListener { view ->
                onItemClickListener(view, viewHolder.adapterPosition)
            }
        }

        onItemContactButtonClickListener?.let { onItemContactButtonClickListener ->
            contactPhoto.setOnClickListener { view ->
                onItemContactButtonClickListener(view, viewHolder.adapterPosition)
            }
        }

        // The call button takes no space when hidden. A click handler is attached only when the
        // button is shown and a listener is set.
        when (dataItem.isCallButtonVisible) {
            true -> {
                callButton.setVisible()
                onItemCallButtonClickListener?.let { onItemCallButtonClickListener ->
                    callButton.setOnClickListener { view ->
                        onItemCallButtonClickListener(view, viewHolder.adapterPosition)
                    }
                }
            }
            false -> callButton.setGone()
        }
    }

    private fun updateContentViewHolder(viewHolder: ContentViewHolder, dataItem: CallLogContentItem) {

        val callTypeIcon = viewHolder.callTypeIcon
        val callInfo = viewHolder.callInfo
        val callDuration = viewHolder.callDuration
        val callDate = viewHolder.callDate
        val callForwardedInfo = viewHolder.callForwardedInfo

        // The icon, info text and date are assigned on every bind, so nothing from an earlier item
        // remains.
        callTypeIcon.setImageResource(dataItem.callTypeIconResId)

        callInfo.setText(dataItem.callInfo)

        callDate.run {
            text = dataItem.getCallDate(context)
            // The date is red when isCallDateColored is true and the gray600 color resource
            // otherwise. The record layout below sets no date color.
            setTextColor(when(dataItem.isCallDateColored) {
                true -> Color.RED
                false -> resources.getColor(R.color.gray600)
            })
        }

        // The duration text is set even when the view is then hidden. Hiding it with gone lets the
        // neighbouring views use its space.
        callDuration.run {
            text = dataItem.getCallDuration(context)
            when (dataItem.isCallDurationVisible) {
                true -> setVisible()
                false -> setGone()
            }
        }

        callForwardedInfo.run {
            text = dataItem.getCallForwardedInfo(context)
            when(dataItem.isCallForwardedInfoVisible) {
                true -> setVisible()
                false -> setGone()
            }
        }
    }


    private fun updateContentRecordViewHolder(viewHolder: ContentRecordViewHolder, dataItem: CallLogContentItem) {

        val callTypeIcon = viewHolder.callTypeIcon
        val callInfo = viewHolder.callInfo
        val callDuration = viewHolder.callDuration
        val callDate = viewHolder.callDate
        val recordInfo = viewHolder.recordInfo
        val deleteButton = viewHolder.deleteButton
        val saveButton = viewHolder.saveButton
        val shareButton = viewHolder.shareButton
        val playButton = viewHolder.playButton

        callTypeIcon.setImageResource(dataItem.callTypeIconResId)

        callInfo.setText(dataItem.callInfo)

        // The date and record info use the adapter's mContext rather than the view's own context,
        // so mContext.get() must be non-null at bind time or the !! throws.
        callDate.setText(dataItem.getCallDate(mContext.get()!!))

        callDuration.run {
            text = dataItem.getCallDuration(context)
            when (dataItem.isCallDurationVisible) {
                true -> setVisible()
                false -> setGone()
            }
        }

        recordInfo.setText(dataItem.getRecordInfo(mContext.get()!!))

        // The delete, share and play buttons have no visibility toggle here; they only receive
        // click handlers when their listeners are set.
        onItemDeleteRecordButtonClickListener?.let { onItemDeleteRecordButtonClickListener ->
            deleteButton.setOnClickListener { view ->
                onItemDeleteRecordButtonClickListener(view, viewHolder.adapterPosition)
            }
        }

        // Only the save button depends on an item flag: it is visible and clickable when
        // isSaveButtonVisible is true, and takes no space otherwise.
        when (dataItem.isSaveButtonVisible) {
            true -> {
                saveButton.setVisible()
                onItemSaveRecordButtonClickListener?.let { onItemSaveRecordButtonClickListener ->
                    saveButton.setOnClickListener { view ->
                        onItemSaveRecordButtonClickListener(view, viewHolder.adapterPosition)
                    }
                }
            }
            false -> saveButton.setGone()
        }

        onItemShareRecordButtonClickListener?.let { onItemShareRecordButtonClickListener ->
            shareButton.setOnClickListener { view ->
                onItemShareRecordButtonClickListener(view, viewHolder.adapterPosition)
            }
        }

        onItemPlayRecordButtonClickListener?.let { onItemPlayRecordButtonClickListener ->
            playButton.setOnClickListener { view ->
                onItemPlayRecordButtonClickListener(view, viewHolder.adapterPosition)
            }
        }
    }

}
