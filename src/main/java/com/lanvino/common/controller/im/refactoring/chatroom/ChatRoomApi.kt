/*
 * Declares the operations for XMPP multi-user chat rooms: reacting to account connection changes,
 * creating, deleting, joining and leaving rooms, managing members, messaging, updating room lists
 * and checking capabilities. It also exposes the chat handler and a subject carrying
 * ChatRoomErrorEvent values.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import com.lanvino.common.controller.im.refactoring.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.util.im.Participant
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.handler.XmppMultiUserChatHandler

import io.reactivex.Single
import io.reactivex.subjects.Subject

interface ChatRoomApi {
    /**
     * Returns a Single, which emits exactly one Long value or an error.
     */
    fun initCollabChat(roomId: String, username: String, account: XmppAccount): Single<Long>
    fun accountConnected(xmppAccount: XmppAccount)
    fun accountDisconnected(xmppAccount: XmppAccount)
    fun requestMembersList(chatRoom: ChatRoom)
    fun updateRoomDetails(chatRoom: ChatRoom)
    fun createRoom(chatRoom: ChatRoom)
    fun deleteRoom(chatRoom: ChatRoom)
    fun leaveRoom(chatRoom: ChatRoom)
    fun inviteMembers(chatRoom: ChatRoom)
    fun removeMember(chatRoom: ChatRoom, participant: Participant)
    fun sendMessage(chatRoom: ChatRoom, message: String)
    val chatHandler: XmppMultiUserChatHandler
    fun updateRoomList()
    fun clearCacheForAccount(account: XmppAccount)
    fun isServiceAvailable(userAtDomain: String): Boolean
    fun isGroupChatCapable(buddyKey: String): Boolean
    fun joinRooms(roomsJid: List<LocalRoomInfo>, account: XmppAccount)
    /**
     * As a Subject it can both receive error events and be subscribed to.
     */
    val onErrorEventObservable: Subject<ChatRoomErrorEvent>
}
