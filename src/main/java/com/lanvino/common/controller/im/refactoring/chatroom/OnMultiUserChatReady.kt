/*
 * Handles the event that a group chat room is ready. It acts only when the cache still maps the
 * chat to "INVALID" and its cache item waits for sync. In that case the pending unsaved room takes
 * the server's room id and is saved. Its subject is set, uninvited members are invited, the room
 * is registered with joined-room sync and its member list is requested. The room is then marked
 * ready in the cache in every case.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log

import com.lanvino.common.controller.im.refactoring.chatroom.joinedroom.JoinedRoomData
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class OnMultiUserChatReady(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        Log.d(
            handler.chatRoomApi.TAG,
            "onMultiUserChatReady: isNewRoom: ${msg.isNewRoom} ; room: ${msg.room}"
        )
        if (handler.chatRoomApi.cache.getChatKeyByChat(chat) == "INVALID") {
            handler.chatRoomApi.cache.getChatRoomCacheItem(chat)?.run cacheItem@{
                if (this.state == ChatRoomCacheState.JOINED_WAITING_FOR_SYNC) {
                    this.notSavedchatRoom?.apply {
                        // The key is set before addChatRoom, so the stored room carries the server
                        // room id.
                        chatKey = msg.room
                        handler.chatRoomApi.inviteUninvited(this, chat)

                        if (topic.isNotEmpty()) {
                            chat.changeSubject(topic)
                        }
                        // When the room has no first owner, the creator is recorded as an empty
                        // string.
                        handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]?.addJoinedRoom(
                            JoinedRoomData(
                                roomId = msg.room,
                                roomCreator = this.owners.first?.remoteAddress ?: "",
                                joinTime = this.joinTimeInSec,
                                roomName = this.name
                            )
                        )

                        handler.chatRoomApi.chatRoomRepo.addChatRoom(this)

                        // The cache item now holds the real key and no pending room, so a repeated
                        // ready event fails the "INVALID" check and does not save the room twice.
                        this@cacheItem.chatKey = msg.room
                        this@cacheItem.notSavedchatRoom = null
                        handler.chatRoomApi.requestMemberList(
                            chat,
                            this
                        )
                    }
                }
            }
        }
        // This runs whether or not the pending room was saved above.
        handler.chatRoomApi.cache.setReady(msg.room)
    }
}
