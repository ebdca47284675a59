/*
 * Subscribes to the chat room repository's room streams and keeps each subscription in the shared
 * disposables of the ChatRoomApiImpl. Rooms arriving on the added stream get a local system
 * message recording how the user got in, written on the IM executor. Rooms arriving on the deleted
 * stream are removed from the cache by chat key.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class RoomObserverTask(private val impl: ChatRoomApiImpl) : Runnable {
    /**
     * Subscribe to the updates to the repository.
     */
    override fun run() {

        //add room added/updated observable
        impl.disposables.add(
            impl.chatRoomRepo.onRoomAddedObservable
                .mergeWith(impl.chatRoomRepo.onRoomUpdatedObservable)
                .subscribe(Consumer { rooms: List<ChatRoom> ->
                    for (room in rooms) {
                    }
                }, Consumer { })
        )

        //add room added observables
        impl.disposables.add(
            impl.chatRoomRepo.onRoomAddedObservable
                .observeOn(Schedulers.from(impl.imExecutorService))
                .subscribe(Consumer { rooms: List<ChatRoom> ->
                    Log.d(impl.TAG, "rooms created")
                    // Because of the observeOn above, this loop and the repository writes run on
                    // the IM executor, not on the thread that emitted the rooms.
                    for (room in rooms) {
                        val message: String
                        // Read once per room, and its string form becomes the message's last
                        // field.
                        val time = System.currentTimeMillis()
                        // Only rooms the user neither owns nor collaborates in get a marker. Owned
                        // and collab rooms pass through without one.
                        if (!room.isUserOwner && !room.isCollab) {
                            Log.d(
                                impl.TAG,
                                "Local message added: " + room.name + " public: " + room.publicRoom
                            )
                            // Public rooms are marked as joined and private ones as invited, with
                            // the account id after a pipe. For example, a private room with
                            // account id 3 gives "LOCAL_INVITED|3".
                            message = if (room.publicRoom) {
                                "LOCAL_JOINED|" + room.accountId
                            } else {
                                "LOCAL_INVITED|" + room.accountId
                            }
                            // local system message marking the join or invite
                            val systemMessage = Message(
                                0,
                                room.id,
                                InstantMessageData.STATUS_LOCAL,
                                room.joinTime,
                                room.joinTime,
                                message,
                                time.toString()
                            )
                            impl.chatRoomRepo.addMessage(systemMessage)
                        }
                    }
                }, Consumer { })
        )
        // This subscription has no observeOn, so cache removal runs on whatever thread the
        // repository emits deletions on.
        impl.disposables.add(impl.chatRoomRepo.onRoomDeletedObservable
            .subscribe({ rooms: List<ChatRoom> ->
                for (room in rooms) {
                    // Deleted rooms are found in the cache by chat key, not by the room's database
                    // id.
                    impl.cache.deleteChatRoom(room.chatKey)
                }
            }) {}
        )
    }
}
