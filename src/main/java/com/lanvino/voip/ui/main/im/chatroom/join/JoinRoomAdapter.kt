/*
 * Shows rooms from `JoinRoomsDataProvider` in a multi-select list for joining. Each row has the
 * room name, with the search query highlighted, and its creation date written relative to now. A
 * row shows either a brand-tinted check mark when selected or the room's initials on a colour
 * taken from its name. The check mark bitmap and the highlighter are built once, when the adapter
 * is created, from the `ColorBrandTint` setting.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomColorBuilder
import com.lanvino.common.controller.im.refactoring.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.refactoring.roomdb.entities.getInitials
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R

open class JoinRoomAdapter(
    private val settings: Settings,
    recyclerView: RecyclerView,
    private val joinRoomsDataProvider: JoinRoomsDataProvider
) : AbstractMultiSelectRecyclerAdapter<LocalRoomInfo, JoinRoomAdapter.ViewHolder>(
    recyclerView,
    joinRoomsDataProvider,
    intArrayOf(R.layout.join_room_item)
) {

    /**
     * Built once and shared by every selected row; its side is half the list item size, or 0 when
     * the context is no longer available.
     */
    private val mCheckMark: Bitmap = createSquaredCheckMark(mContext.get()?.resources?.getDimensionPixelSize(R.dimen.list_item_size_half) ?: 0)
    private var searchQueryColorizer: SearchQueryColorizer = SearchQueryColorizer(
        Coloring.get().decodeColor(settings.getStr(ESetting.ColorBrandTint))
    )

    /**
     * Holders need no setup beyond the view lookups in `ViewHolder`.
     */
    override fun onNewViewHolderReady(viewHolder: ViewHolder?, viewType: Int) {

    }

    override fun provideNewViewHolder(inflatedView: View, viewType: Int): ViewHolder {
        return ViewHolder(inflatedView)
    }

    /**
     * Every bind sets both the selected and unselected visibilities, so a recycled row never keeps
     * the previous item's state.
     */
    override fun onUpdateNeeded(viewHolder: ViewHolder, position: Int) {
        val localRoomInfo = joinRoomsDataProvider.getItemAt(position)
        viewHolder.name.text = localRoomInfo.name
        // Highlights the parts of the name that match the provider's current search query.
        searchQueryColorizer.colorize(viewHolder.name, joinRoomsDataProvider.searchQuery)
        viewHolder.created.text = getTimeString(localRoomInfo.creationTime, viewHolder.created.context)
        if (isSelected(position)) {
            viewHolder.selected.setImageBitmap(mCheckMark)
            viewHolder.selected.visibility = View.VISIBLE
            viewHolder.initials.visibility = View.GONE
        } else {
            viewHolder.selected.visibility = View.GONE
            viewHolder.initials.visibility = View.VISIBLE
        }
        // Initials and colour are set even while hidden, so deselecting only has to flip
        // visibility; the same name always yields the same colour.
        viewHolder.initials.text = localRoomInfo.name.getInitials()
        viewHolder.initials.setBackgroundColor(
            ChatRoomColorBuilder.getColorFromString(localRoomInfo.name)
        )
    }

    private fun createSquaredCheckMark(size: Int): Bitmap {
        // Uses the same `ColorBrandTint` setting as the search highlighter, read here through
        // `Controllers` rather than the constructor's `settings`.
        val color = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint))
        return mContext.get()!!.let {
            val icon = AppCompatResources.getDrawable(it, R.drawable.ic_chatroom_select)
            val drawable = Coloring.get().colorDrawable(icon, color)
            // The drawable is rendered into a square bitmap of `size` by `size` pixels.
            AndroidUtils.drawableToBitmap(drawable, size, size)
        }
    }

    private fun getTimeString(time: Long, context: Context): String {
        // The minimum resolution is one day, so a room made three hours ago reads as today rather
        // than in hours; older times fall back to a date because of `FORMAT_SHOW_DATE`.
        val localRoomTime = DateUtils.getRelativeTimeSpanString(
            time,
            System.currentTimeMillis(),
            DateUtils.DAY_IN_MILLIS,
            DateUtils.FORMAT_SHOW_DATE
        )
        // The relative time is inserted into the localized "created on" string.
        return context.getString(R.string.tChatRoomCreatedOnTime, localRoomTime)
    }

    /**
     * Each view is looked up once per holder and reused on every bind.
     */
    inner class ViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.join_room_item_name)
        val created: TextView = itemView.findViewById(R.id.join_room_item_created)
        val initials: TextView = itemView.findViewById(R.id.join_room_item_initials)
        val selected: ImageView = itemView.findViewById(R.id.join_room_item_squared_avatar)
    }
}
