package com.lanvino.common.controller.im.refactoring.roomdb

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter

/**
 * A room as the server's room list describes it, kept in memory only. hasInfo tells whether the
 * room's own info (creation time, description) has arrived. A list selects it by its room key.
 */
class LocalRoomInfo(
    var name: String,
    accountJID: String,
    roomJid: String,
    var topic: String,
    privacy: ChatRoomAnonymousMode,
    var hasInfo: Boolean = false,
    timestamp: Long
) : AbstractMultiSelectRecyclerAdapter.Selectable {
    val accId: String = accountJID
    val cleanedJid: String = roomJid
    var anonymousMode: ChatRoomAnonymousMode = privacy
    var creationTime: Long = timestamp
    var description: String = ""

    override fun getSelectionId(): String = cleanedJid
}
