/*
 * Applies a room-state-changed event, as a Runnable, to the chat room it belongs to. The room is
 * read from the repository, or, if it is not stored yet, from the cache item's unsaved copy while
 * an invite or join is pending. The name, description, visibility, anonymity, topic, openness and
 * moderation are copied from the event. The cache state then decides how the room is saved:
 * pending rooms are joined or accepted, stored and moved to JOINED_SYNCED, while rooms that are
 * already joined are only updated. Events for a chat without a chat key are ignored.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log

import com.lanvino.common.controller.im.refactoring.chatroom.joinedroom.JoinRoomStorageField
import com.lanvino.common.controller.im.refactoring.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomAnonymousMode
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class RoomStateChangedTask(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        Log.d(handler.impl.TAG, "onMultiUserChatRoomStateChanged: name " + msg.state.name + "| is ready " + msg.state.isReady + "| creation " + msg.state.creation + " |description: " + msg.state.description + " |isCreatedBySelf " + msg.state.isCreatedBySelf + " |isPersistent " + msg.state.isPersistent + " |public " + msg.state.isPublic + " | key: " + handler.impl.cache.getChatKeyByChat(chat))
        val roomState = msg.state
        val chatKey = handler.impl.cache.getChatKeyByChat(chat)
        if (chatKey != null) {
            handler.impl.updateLocalRoomInfo(chatKey, roomState, msg)
            var chatRoom = handler.impl.chatRoomRepo.getChatRoomByChatKey(chatKey)
            // This is read before the cache fallback below, so it tells whether the room exists in
            // the repository. It later decides between updateChatRoom and addChatRoom.
            val wasSaved = chatRoom != null
            val cacheRoom = handler.impl.cache.getChatRoomCacheItem(chatKey)
            val stateOnArrival = cacheRoom?.state
            // rooms that are not stored yet are taken from the cache while a join is pending
            if (chatRoom == null && listOf(ChatRoomCacheState.INVITED, ChatRoomCacheState.WAITING_TO_JOIN, ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC).contains(cacheRoom?.state)) {
                chatRoom = cacheRoom?.notSavedchatRoom
            }
            if (chatRoom != null) {
                Log.d(handler.impl.TAG, "Room Info name| old " + chatRoom.name + " | new " + roomState.name)
                // An empty name in the event keeps the current name, both locally and in the
                // joined-room storage.
                if (roomState.name.isNotEmpty()) {
                    chatRoom.name = roomState.name

                    // Only rooms already in JOINED_SYNCED push the new name to the account's
                    // joined-room sync API. Pending rooms are not pushed here.
                    if (cacheRoom?.state == ChatRoomCacheState.JOINED_SYNCED) {
                        val api = handler.impl.joinedRoomSyncApis[chat.api.account]
                        api?.updateField(chatRoom.chatKey to (JoinRoomStorageField.ROOM_NAME to roomState.name))
                    }
                }

                chatRoom.description = roomState.description
                chatRoom.publicRoom = roomState.isPublic
                chatRoom.apply {
                    // For example, anonymousMode 1 gives SEMI_ANONYMOUS, and any value outside 0
                    // to 2 falls back to NON_ANONYMOUS.
                    anonymousMode = when (roomState.anonymousMode) {
                        0 -> ChatRoomAnonymousMode.NON_ANONYMOUS
                        1 -> ChatRoomAnonymousMode.SEMI_ANONYMOUS
                        2 -> ChatRoomAnonymousMode.FULL_ANONYMOUS
                        else -> ChatRoomAnonymousMode.NON_ANONYMOUS
                    }
                }
                chatRoom.topic = roomState.subject
                chatRoom.isOpen = roomState.isOpen
                chatRoom.isModerated = roomState.isModerated
                when (cacheRoom?.state) {
                    ChatRoomCacheState.INVITED, ChatRoomCacheState.WAITING_TO_JOIN -> {
                        // Each newly joined room is queued in joinedRoomsToSync, with
                        // joinTimeInSec passed twice, so that the sync API receives it in a later
                        // batch.
                        handler.impl.joinedRoomsToSync.add(
                            JoinedRoomData(
                                chatRoom.chatKey,
                                chatRoom.roomCreator,
                                chatRoom.joinTimeInSec,
                                chatRoom.joinTimeInSec
                            )
                        )

                        // WAITING_TO_JOIN joins the room directly, while INVITED accepts the
                        // invitation. Both use the account's username and the last message date
                        // string.
                        if (cacheRoom.state == ChatRoomCacheState.WAITING_TO_JOIN) {
                            Log.d(handler.impl.TAG, "Joining room " + chatRoom.chatKey + " with string: " + handler.impl.getLastMessageDateString(chatRoom))
                            chat.join(
                                false, true, chat.api.account.settings.username, "",
                                handler.impl.getLastMessageDateString(chatRoom), ArrayList()
                            )
                        } else {
                            Log.d(handler.impl.TAG, "Accepting join: " + chatRoom.name)
                            chat.accept(chat.api.account.settings.username, handler.impl.getLastMessageDateString(chatRoom), ArrayList())
                        }
                        // The room is stored only after the join or accept is issued. The cache
                        // item then drops its unsaved copy and becomes JOINED_SYNCED, so a later
                        // state event for the same chat reads the room from the repository and
                        // takes the update branch.
                        handler.impl.chatRoomRepo.addChatRoom(chatRoom)
                        val finalChatRoom = chatRoom
                        handler.impl.cache.getChatRoomCacheItem(finalChatRoom.chatKey)?.run {
                            notSavedchatRoom = null
                            state = ChatRoomCacheState.JOINED_SYNCED
                        }

                        // The queued rooms go to the sync API in one batch once no chat is left
                        // waiting to join. The queue is cleared even when the account has no sync
                        // API.
                        if (!handler.impl.cache.hasWaitingToJoinChats()) {
                            val api = handler.impl.joinedRoomSyncApis[chat.api.account]
                            api?.addJoinedRooms(handler.impl.joinedRoomsToSync)
                            handler.impl.joinedRoomsToSync.clear()
                        }
                    }

                    // Rooms that are already joined, whether synced or not syncable, are only
                    // written back.
                    ChatRoomCacheState.JOINED_SYNCED -> {
                        handler.impl.chatRoomRepo.updateChatRoom(chatRoom)
                    }

                    ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC -> {
                        // A room waiting to join from sync is joined, but unlike the pending case
                        // it is not added to joinedRoomsToSync.
                        chat.join(
                            false,
                            true,
                            chat.api.account.settings.username,
                            "",
                            handler.impl.getLastMessageDateString(chatRoom),
                            ArrayList()
                        )

                        val waitingItem = handler.impl.cache.getChatRoomCacheItem(chatRoom.chatKey)
                        // The last viewed message kept on the cache's unsaved copy is carried over
                        // before that copy is dropped just below.
                        waitingItem?.notSavedchatRoom?.let {
                            chatRoom.lastViewedMessage = it.lastViewedMessage
                        }
                        waitingItem?.run {
                            notSavedchatRoom = null
                            state = ChatRoomCacheState.JOINED_SYNCED
                        }

                        // wasSaved was read before the cache fallback, so a room taken from the
                        // cache is added and a room from the repository is updated.
                        if (wasSaved) {
                            handler.impl.chatRoomRepo.updateChatRoom(chatRoom)
                        } else {
                            handler.impl.chatRoomRepo.addChatRoom(chatRoom)
                        }
                    }

                    ChatRoomCacheState.JOINED_NOT_SYNCABLE -> {
                        handler.impl.chatRoomRepo.updateChatRoom(chatRoom)
                    }
                    else -> {
                        // nothing to do for a missing or other state
                    }
                }
                Log.d(handler.impl.TAG, "room info updating chat room| name: " + chatRoom.name + " jid:" + chatRoom.chatKey + " desc:" + chatRoom.description)
                Log.d(handler.impl.TAG, "room info 2 room| time string: " + roomState.creation + " time: " + chatRoom.creationTime)
                // The state is the one read before the branches above, so a room that became joined
                // there does not request members here. Only rooms already joined when the event
                // arrived, and reported ready, do so.
                if (stateOnArrival == ChatRoomCacheState.JOINED_SYNCED && roomState.isReady) {
                    handler.impl.requestMemberList(chat, chatRoom)
                }
            }
        }
    }
}
