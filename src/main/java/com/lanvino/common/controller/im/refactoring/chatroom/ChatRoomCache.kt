/*
 * Keeps an in-memory list of multi-user chat rooms. Each entry holds its join state, a ready flag,
 * and bookmark and collab flags. A separate set of collab room ids and a waiting list of collab
 * chat info are kept alongside. Entries are found by linear search, either by the SDK chat's
 * handle() or by the entry's chatKey, and each lookup takes the first match. setState and setReady
 * change an existing entry and do nothing when no entry matches.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomCacheState.*
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.xmppgroup.CollabChatInfo
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppMultiUserChat

class ChatRoomCache {
    companion object {
        const val MEMBERS_LIST_TYPE = 0
        const val OWNERS_LIST_TYPE = 4
    }

    /**
     * Public and mutable, so callers can change it directly. Only the full add overload keeps
     * handles unique, by removing a matching entry before adding.
     */
    val items: MutableList<ChatRoomCacheItem> = mutableListOf()

    private val collabChats = mutableSetOf<String>()
    private val collabWaitingList = mutableListOf<CollabChatInfo>()


    /**
     * Returns the live list rather than a copy, so it reflects later additions and a caller may
     * clear it.
     */
    val waitingCollabList: MutableList<CollabChatInfo>
        get() = collabWaitingList


    fun getChatKeyByChat(xmppChat: XmppMultiUserChat): String? {
        return items.firstOrNull {
            it.xmppChat.handle() == xmppChat.handle()
        }?.chatKey
    }

    fun getChatRoomCacheItem(xmppChat: XmppMultiUserChat) : ChatRoomCacheItem? {
        return items.find { xmppChat.handle() == it.xmppChat.handle() }
    }

    fun getChatRoomCacheItem(chatRoomKey: String): ChatRoomCacheItem? {
        return items.find { chatRoomKey == it.chatKey }
    }

    fun getXmppChat(chatRoomKey: String): XmppMultiUserChat? {
        return items.firstOrNull {
            chatRoomKey == it.chatKey
        }?.xmppChat
    }

    /**
     * Unlike the other overload, this does not remove an existing entry first. A second entry with
     * the same handle can therefore exist, and handle lookups keep returning the older one because
     * it comes earlier in the list.
     */
    fun add(xmppChat: XmppMultiUserChat, notSavedChatRoom: ChatRoom) {
        items.add(ChatRoomCacheItem(xmppChat = xmppChat, jid = "INVALID", notSavedChatRoom = notSavedChatRoom))
    }

    fun add (
            xmppChat: XmppMultiUserChat,
            jid: String,
            bookmarked: Boolean = false,
            isCollab: Boolean = false,
            state: ChatRoomCacheState = NOT_IN_CHAT_ROOM
    ) {
        // Entries are matched by the chat's handle(), so at most one entry per handle survives
        // this call.
        remove(xmppChat) // remove old to avoid duplicates
        items.add(ChatRoomCacheItem(xmppChat = xmppChat, jid = jid, bookmarked = bookmarked, isCollab = isCollab, state = state))
    }

    /**
     * Removes only the first entry whose handle matches; an unknown handle is ignored.
     */
    fun remove(xmppChat: XmppMultiUserChat) {
        val item = items.find { xmppChat.handle() == it.xmppChat.handle() }
        if (item != null) {
            items.remove(item)
        }
    }

    fun remove(chatRoomKey: String) {
        val item = items.find { chatRoomKey == it.chatKey }
        if (item != null) {
            items.remove(item)
        }
    }

    fun getAllNonBookmarked(): List<ChatRoomCacheItem> {
        return items.filter { !it.bookmarked }.toList()
    }

    /**
     * Removes at most the first entry with this key, the same outcome as remove(chatKey).
     */
    fun deleteChatRoom(chatKey: String) {
        val chatRoomsToRemove = mutableListOf<ChatRoomCacheItem>()
        val chatRoomCacheItem = items.find { it.chatKey == chatKey }
        if (chatRoomCacheItem != null) {
            chatRoomsToRemove.add(chatRoomCacheItem)
        }
        items.removeAll(chatRoomsToRemove)
    }

    fun setReady(chatKey: String) {
        val item = items.find { it.chatKey == chatKey }
        if (item != null) {
            item.ready = true
        }
    }

    fun isReady(chat: XmppMultiUserChat): Boolean {
        // Returns false both for an unknown chat and for a known one that setReady has not marked
        // yet.
        return items.find { it.xmppChat.handle() == chat.handle() }?.ready?: false
    }

    fun clearCacheForAccount(account: XmppAccount) {
        Log.d("ChatRoomApi", "clearCacheForAccount old size: ${items.size}")
        // Accounts are compared by their user@domain string, not by identity. The matches are
        // collected into a separate list first, so items is not changed while it is being
        // filtered.
        val toRemove = items.filter { it.xmppChat.getApi().account.getUserAtDomain() == account.getUserAtDomain() }.toList()
        Log.d("ChatRoomApi", "clearCacheForAccount to remove: ${toRemove.joinToString()}")
        items.removeAll(toRemove)
        Log.d("ChatRoomApi", "clearCacheForAccount new size: ${items.size}")
    }

    fun addAsCollabChat(roomId: String) {
        collabChats.add(roomId)
    }

    fun addToCollabWaitingList(collabChatInfo: CollabChatInfo) {
        collabWaitingList.add(collabChatInfo)
    }

    fun isCollab(chatKey: String): Boolean {
        return items.find { it.chatKey == chatKey }?.isCollab == true
    }

    fun joined(chatKey: String): Boolean {
        // Only JOINED_SYNCED and JOINED_WAITING_FOR_SYNC count as joined; JOINED_NOT_SYNCABLE and
        // an unknown key both give false.
        return items.find { it.chatKey == chatKey }?.let {
            it.state == JOINED_SYNCED || it.state == JOINED_WAITING_FOR_SYNC
        }== true
    }

    fun isPlanningToJoin(chatKey: String): Boolean {
        // WAITING_TO_JOIN_FROM_SYNC does not count here, nor in hasWaitingToJoinChats.
        return items.find { it.chatKey == chatKey }?.state == WAITING_TO_JOIN
    }

    fun setState(chatKey: String, state: ChatRoomCacheState) {
        items.find { it.chatKey == chatKey }?.let {
            Log.d("ChatRoomApi", "set State $state to: $chatKey")
            it.state = state
        }
    }

    fun setState(chat: XmppMultiUserChat, state: ChatRoomCacheState) {
        getChatRoomCacheItem(chat)?.state = state
    }

    fun hasWaitingToJoinChats() = items.find { it.state == WAITING_TO_JOIN } != null

    /**
     * Returns null for an unknown key, which is distinct from NOT_IN_CHAT_ROOM.
     */
    fun getState(chatKey: String) = items.find { chatKey == it.chatKey }?.state
}
