package com.lanvino.common.controller.im.refactoring.chatroom.joinedroom

import com.counterpath.sdk.handler.XmppAccountHandler

import io.reactivex.subjects.Subject

interface JoinedRoomSyncApi: XmppAccountHandler {

    /**
     * Emits the list of joined rooms when a room is added, removed or has an updated field.
     */
    fun joinRoomsListChangedObservable(): Subject<List<JoinedRoomData>>

    /**
     * Adds a room to the joined rooms.
     */
    fun addJoinedRoom(room: JoinedRoomData)

    /**
     * Adds a list of rooms to the joined rooms.
     */
    fun addJoinedRooms(rooms: List<JoinedRoomData>)

    /**
     * Removes the room from the joined rooms.
     */
    fun removeJoinedRoom(room: JoinedRoomData)

    /**
     * Fetches the most recent stored data and updates the joined rooms from it
     */
    fun fetchAndUpdate()

    /**
     * Updates the room given by the first value (chat id) with the field data in the second value (field, new value)
     */
    fun updateField(newField: Pair<String, Pair<JoinRoomStorageField, String>>)

    /**
     * Updates the fields from the list for the room given as first value in every pair from the list
     */
    fun updateFields(newFields: List<Pair<String, Pair<JoinRoomStorageField, String>>>)

    /**
     * Used to update the last viewed timestamp for the room passed by [jid]
     */
    fun updateLastViewTime(jid: String, time: Long)

    /**
     * Returns the last viewed time in milliseconds for the room matching chatKey.
     */
    fun getLastViewedMessageTimeInMs(chatKey: String) : Long

    /**
     * Asks for a fetch of the stored data; fetchAndUpdate is the call that fetches and applies it.
     */
    fun requestFetch()
    /**
     * Called when the API is no longer needed.
     */
    fun destroy()

}
