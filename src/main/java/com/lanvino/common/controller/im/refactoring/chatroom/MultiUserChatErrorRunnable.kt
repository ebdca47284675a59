/*
 * Handles a multi-user chat error for a chat the cache knows. Depending on the error type and the
 * cache item's state, it declines an invitation, drops the cache entry, flushes or updates
 * joined-room sync, or leaves the stored room. It then publishes a ChatRoomErrorEvent. An error
 * for a chat missing from the cache is ignored and publishes no event.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log
import com.lanvino.common.controller.im.refactoring.chatroom.joinedroom.JoinedRoomData
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class MultiUserChatErrorRunnable(
    private val handler: ChatRoomApiImplHandler,
    private val chat: XmppMultiUserChat,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent
) : Runnable {
    override fun run() {
        handler.chatRoomApi.cache.getChatRoomCacheItem(chat)?.let { chatRoomCacheItem ->
            Log.e(handler.chatRoomApi.TAG, "On onMultiUserChatError ${msg.error} type:  ${handler.chatRoomApi.getErrorDescFromType(msg.type)} room: ${chatRoomCacheItem.chatKey}")
            // Type 3 handling depends on state: INVITED declines and forgets the chat,
            // WAITING_TO_JOIN drops it, and WAITING_TO_JOIN_FROM_SYNC leaves the stored room.
            if (msg.type == 3) {
                if (chatRoomCacheItem.state == ChatRoomCacheState.INVITED) {
                    chat.decline("")
                    handler.chatRoomApi.cache.remove(chat)
                }else if(chatRoomCacheItem.state == ChatRoomCacheState.WAITING_TO_JOIN){
                    handler.chatRoomApi.cache.remove(chatRoomCacheItem.xmppChat)
                    // The collected joinedRoomsToSync go to this account's sync API only once no
                    // chat is still waiting to join. The list is cleared even when the account has
                    // no sync API.
                    if(!handler.chatRoomApi.cache.hasWaitingToJoinChats()){
                        handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]?.addJoinedRooms(handler.chatRoomApi.joinedRoomsToSync)
                        handler.chatRoomApi.joinedRoomsToSync.clear()
                    }
                }

                // This is a separate if, checked against the state read before any removal.
                // Nothing happens if the repository has no room for the key.
                if(chatRoomCacheItem.state == ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC){
                    val chatRoom = handler.chatRoomApi.chatRoomRepo.getChatRoomByChatKey(chatRoomCacheItem.chatKey)
                    if(chatRoom != null){
                        handler.chatRoomApi.leaveRoom(chatRoom)
                    }
                }
            }else if(msg.type == 9){
                if(chatRoomCacheItem.state == ChatRoomCacheState.LOCALLY_LEFT){
                    handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]?.removeJoinedRoom(JoinedRoomData(roomId = chatRoomCacheItem.chatKey))
                    handler.chatRoomApi.cache.remove(chat)
                }
            }
            // This is sent for every error of a cached chat, after its handling, and carries the
            // chat key, type and error text.
            handler.chatRoomApi.errorEventObservable.onNext(
                ChatRoomErrorEvent(
                    chatRoomCacheItem.chatKey,
                    msg.type,
                    msg.error
                )
            )

        }
    }
}
