package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.content.Context
import com.lanvino.voip.R

/**
 * A mention word that names no single member, with the text telling whom it notifies.
 */
data class ChatRoomMentionAtItem(val atText: String, val description: String) {
    companion object {
        fun getKnownItems(context: Context): List<ChatRoomMentionAtItem> = listOf(
            ChatRoomMentionAtItem("@all", context.getString(R.string.tMentionAllDescription)),
            ChatRoomMentionAtItem("@here", context.getString(R.string.tMentionHereDescription))
        )
    }
}
