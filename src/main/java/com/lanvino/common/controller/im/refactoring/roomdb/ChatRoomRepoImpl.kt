/*
 * Keeps one owner's chat rooms and messages in a Room database, plus an in-memory list of rooms
 * reported by the server. Each write goes through the DAO first and then publishes the changed
 * items on a PublishSubject. The PublishSubjects are merged into a single Int stream that tells
 * listeners whether messages or rooms changed. localRoomJids holds the domain-stripped keys of
 * rooms stored locally. It is loaded at construction, kept current by addChatRoom and
 * deleteChatRoom, and used by replaceRoomInfos to drop server rooms that already exist locally.
 * Message deletes and read marks run on imExecutorService, while other calls do their DAO work on
 * the caller's thread.
 */
package com.lanvino.common.controller.im.refactoring.roomdb

import android.arch.persistence.room.Room
import android.content.Context

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import com.lanvino.common.util.Log

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.Collections

class ChatRoomRepoImpl(val context: Context, val owner: String) : ChatRoomRepo {

    companion object {
        const val TAG = "ChatRoomRepoImpl"
        /**
         * Values emitted by imDataChangedObservable, so a listener can tell which kind of data
         * changed without receiving the items.
         */
        const val MESSAGES_CHANGED = 0
        const val CHAT_ROOMS_CHANGED = 1
    }

    /**
     * Server room infos keyed by LocalRoomInfo.cleanedJid; every change except
     * removeRoomInfosForAcc publishes a fresh snapshot list of the values.
     */
    private val serverRoomsMap = mutableMapOf<String,LocalRoomInfo>()

    // Filled on an io thread and changed on the callers' threads, so its calls are synchronized.
    val localRoomJids: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Runs deleteMessages, markRead and markReadChatRoom, so those return before the database is
     * touched or the event is sent.
     */
    val imExecutorService = Controllers.get().im.imExecutorService

    /**
     * PublishSubjects do not replay, so a subscriber only sees changes made after it subscribes.
     */
    var observableChatRoomAdded: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableChatRoomUpdated: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableChatRoomMessagesRead: Subject<List<ChatRoom>> = PublishSubject.create()
    var observableChatRoomDelete: Subject<List<ChatRoom>> = PublishSubject.create()

    var observableMessagesAdded: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesUpdated: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesRemoved: Subject<List<Message>> = PublishSubject.create()
    var observableMessagesRead: Subject<List<Message>> = PublishSubject.create()

    override val onRoomAddedObservable: Subject<List<ChatRoom>>
        get() = observableChatRoomAdded
    override val onRoomUpdatedObservable: Subject<List<ChatRoom>>
        get() = observableChatRoomUpdated
    override val onRoomReadObservable: Subject<List<ChatRoom>>
        get() = observableChatRoomMessagesRead
    override val onRoomDeletedObservable: Subject<List<ChatRoom>>
        get() = observableChatRoomDelete

    override val onMessagesUpdatedObservable: Subject<List<Message>>
        get() = observableMessagesUpdated
    override val onMessagesAddedObservable: Subject<List<Message>>
        get() = observableMessagesAdded
    override val onMessagesRemovedObservable: Subject<List<Message>>
        get() = observableMessagesRemoved
    override val onMessagesReadObservable: Subject<List<Message>>
        get() = observableMessagesRead


    /**
     * The room-read subject is not merged here, but markReadChatRoom also emits on the updated
     * subject, so a read still reaches this stream.
     */
    val observableChatRoomChanged : Observable<List<ChatRoom>> = observableChatRoomAdded.mergeWith(observableChatRoomUpdated).mergeWith(observableChatRoomDelete)
    val observableMessagesChanged : Observable<List<Message>> = observableMessagesAdded.mergeWith(observableMessagesUpdated).mergeWith(observableMessagesRemoved).mergeWith(observableMessagesRead)

    /**
     * Each emitted list becomes one Int; for example, a new message from addMessage produces
     * MESSAGES_CHANGED and then CHAT_ROOMS_CHANGED once its room is reloaded.
     */
    val imDataChangedObservable: Observable<Int> =
            observableMessagesChanged.map{MESSAGES_CHANGED}
                    .mergeWith(observableChatRoomChanged.map{CHAT_ROOMS_CHANGED})

    var observableServerRoomListChanged: Subject<List<LocalRoomInfo>> = PublishSubject.create()

    override val onServerRoomListChangedObservable: Subject<List<LocalRoomInfo>>
        get() = observableServerRoomListChanged

    /**
     * Each owner gets its own database file, for example owner "a1" opens "ima1".
     */
    var imDb: ImProviderDb = Room.databaseBuilder(context.applicationContext, ImProviderDb::class.java, "im$owner").build()

    /**
     * Unread counts are delegated to this counter, which is given this repository.
     */
    var chatCounter = ChatCounter(this)

    init {

        // errors while loading the local rooms are ignored
        getAllChatRooms().observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    // Clearing then adding replaces the whole list with the loaded rooms' stripped
                    // keys.
                    localRoomJids.clear()
                    localRoomJids.addAll(it.map{
                        ImpsUtils.removeDomainFromAddress(it.chatKey)
                    })
                }, Consumer<Throwable> { })

    }

    override fun getAllChatRooms(): Single<List<ChatRoom>> {
        return imDb.getChatRoomDao().getAllRooms()
    }

    override fun getRoomByRoomKey(key: String): ChatRoom? {
        return imDb.getChatRoomDao().getRoomByRoomKey(key)
    }

    override fun getChatRoom(id: Long): ChatRoom? {
        return imDb.getChatRoomDao().getRoom(id)
    }


    /**
     * Same DAO lookup as getRoomByRoomKey.
     */
    override fun getChatRoomByChatKey(roomKey: String): ChatRoom? {
        return imDb.getChatRoomDao().getRoomByRoomKey(roomKey)
    }


    override fun getDataChangedObservable(): Observable<Int> =  imDataChangedObservable

    /**
     * Synchronized with updateChatRoom on this instance. The stripped key and a placeholder
     * LocalRoomInfo built from the room's name, account and key are recorded even if the insert
     * returns null. The id is set and the added event is sent only for a non-null id, otherwise -1
     * is returned.
     */
    @Synchronized override fun addChatRoom(chatRoom: ChatRoom): Long {
        val insertedId = imDb.getChatRoomDao().insertRoom(chatRoom)

        val cleanedJid = ImpsUtils.removeDomainFromAddress(chatRoom.chatKey)
        localRoomJids.add(cleanedJid)
        addRoomInfo(LocalRoomInfo(chatRoom.name,chatRoom.accountId,chatRoom.chatKey,"",ChatRoomAnonymousMode.NON_ANONYMOUS,false,0L))

        insertedId?.let {
            chatRoom.id = it
            observableChatRoomAdded.onNext(listOf(chatRoom))
        }
        return insertedId ?: -1
    }

    @Synchronized override fun updateChatRoom(chatRoom: ChatRoom) {
        imDb.getChatRoomDao().updateChatRoom(chatRoom)
        observableChatRoomUpdated.onNext(listOf(chatRoom))
    }

    /**
     * Both the full and the domain-stripped key are removed from each collection, because entries
     * may have been stored under either form. The room's messages are deleted by its id after the
     * room row.
     */
    override fun deleteChatRoom(chatRoom: ChatRoom) {
        Log.d(TAG,"deleteChatRoom: ${chatRoom.chatKey}")
        imDb.getChatRoomDao().deleteRoom(chatRoom)
        localRoomJids.remove(chatRoom.chatKey)
        localRoomJids.remove(ImpsUtils.removeDomainFromAddress(chatRoom.chatKey))
        serverRoomsMap.remove(chatRoom.chatKey)
        serverRoomsMap.remove(ImpsUtils.removeDomainFromAddress(chatRoom.chatKey))
        imDb.getChatRoomDao().deleteMessagesForChatRoom(chatRoom.id)

        observableChatRoomDelete.onNext(listOf(chatRoom))
    }

    override fun getLastMessageForChatRoom(id: Long): Maybe<Message> {
        return imDb.getChatRoomDao().getLastMessageForChatRoom(id)
    }

    override fun getNumberOfUnreadMessagesForChatRoom(id: Long): Int {
        return chatCounter.getNumberOfUnreadMessagesForChat(id)
    }

    override fun getNumberOfUnreadMessages(): Int {
        return chatCounter.getNumberOfUnreadMessages()
    }

    override fun getNumberOfChatsWithUnreadMessages(): Int {
        return chatCounter.getNumberOfChatsWithUnreadMessages()
    }


    override fun getNumberOfUnreadCollabMessages(): Int = chatCounter.getNumberOfUnreadCollabMessages()

    //------------------------------------------------------------------------------------------
    override fun getUnreadMessagesAllChatRooms(): Single<List<Message>>  {
        return imDb.getChatRoomDao().getUnreadMessagesAllChatRooms()
    }

    override fun getUnreadMessagesNotSwipedAllChatRooms(): Single<List<Message>> {
        return imDb.getChatRoomDao().getUnreadNotSwipedMessages()
    }

    override fun getUnreadMessagesForChatRoom(id: Long): Single<List<Message>> {
        return imDb.getChatRoomDao().getUnreadMessagesForChatRoom(id)
    }

    /**
     * Only the database handle changes; localRoomJids, serverRoomsMap and the owner property keep
     * their current values.
     */
    override fun changeOwner(owner: String) {
        imDb.close()
        imDb = Room.databaseBuilder(context.applicationContext, ImProviderDb::class.java, "im$owner").build()
    }

    /**
     * A message whose externalId is already stored is skipped silently with no event. Otherwise
     * its new id is written back, the chat's time becomes the message's creationTime, and the
     * reloaded room is published as updated.
     */
    override fun addMessage(message: Message) {
        val foundM = imDb.getChatRoomDao().getMessageByExternalId(message.externalId)
        if (foundM == null) {
            val id = imDb.getChatRoomDao().insertMessage(message)
            id?.let { message.id = it }
            id?.let {
                imDb.getChatRoomDao().updateChatTime(message.creationTime, message.chatId)
                observableMessagesAdded.onNext(listOf(message))

                //update chat also
                val chat = getChatRoom(message.chatId)
                chat?.let {
                    observableChatRoomUpdated.onNext(listOf(it))
                }
            }
        }

    }

    //synchronous
    override fun addMessages(messages: List<Message>) {
        // Returned ids line up with messages by index; a null id leaves that message's id
        // unchanged. Unlike addMessage, no externalId check is done.
        val ids = imDb.getChatRoomDao().insertMessages(messages)
        ids.forEachIndexed{ index, id -> id?.let { messages[index].id =id} }

        //update time
        val last = messages.sortedWith(compareBy { it.creationTime }).lastOrNull()

        last?.let { imDb.getChatRoomDao().updateChatTime(it.creationTime, it.chatId) }
        observableMessagesAdded.onNext(messages)

    }

    override fun updateMessages(messages: List<Message>): Int {
        val updated = imDb.getChatRoomDao().updateMessages(messages)
        // All given messages are published whatever count the DAO reports as updated.
        observableMessagesUpdated.onNext(messages)
        return updated
    }

    override fun deleteMessages(messages: List<Message>) {
        imExecutorService.execute {
            imDb.getChatRoomDao().deleteMessages(messages)
            observableMessagesRemoved.onNext(messages)
        }

    }

    override fun markRead(messages: List<Message>) {
        imExecutorService.execute {
            imDb.getChatRoomDao().markRead(messages.map { it.id })
            observableMessagesRead.onNext(messages)
        }


    }

    override fun markReadChatRoom(chatRoomId: Long) {
        imExecutorService.execute {
            imDb.getChatRoomDao().markReadChatRoom(chatRoomId)
            // A missing room is replaced by an empty ChatRoom(), so subscribers always receive a
            // one-element list.
            val room = imDb.getChatRoomDao().getRoom(chatRoomId).let { listOf(it?:ChatRoom()) }
            observableChatRoomUpdated.onNext(room)
            observableChatRoomMessagesRead.onNext(room)
        }


    }


    override fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int): List<Message> {
        return imDb.getChatRoomDao().getNMessageWithOffsetForChat(id, offset, limit)
    }

    override fun getMessageById(id: Long): Single<Message> {
        return imDb.getChatRoomDao().getMessageById(id)
    }

    /**
     * An info with an existing cleanedJid overwrites the old entry.
     */
    override fun addRoomInfo(info: LocalRoomInfo) {
        serverRoomsMap[info.cleanedJid] = info
        observableServerRoomListChanged.onNext(serverRoomsMap.values.toList())
    }

    override fun getRoomInfoByJid(jid: String): LocalRoomInfo? {
        return serverRoomsMap[jid]
    }

    override fun removeRoomInfoWithJid(jid: String){
        serverRoomsMap.remove(jid)
        observableServerRoomListChanged.onNext(serverRoomsMap.values.toList())
    }
    /**
     * Subscribers get two snapshots: one without the entry, from removeRoomInfoWithJid, and then
     * one with it.
     */
    override fun updateRoomInfo(info: LocalRoomInfo) {
        removeRoomInfoWithJid(info.cleanedJid)
        serverRoomsMap[info.cleanedJid] = info
        observableServerRoomListChanged.onNext(serverRoomsMap.values.toList())
    }

    override fun replaceRoomInfos(infos: List<LocalRoomInfo>) {

        // Infos for rooms already stored locally are dropped, comparing their stripped jid with
        // localRoomJids.
        val serverInfos = infos.filter{!localRoomJids.contains(ImpsUtils.removeDomainFromAddress(it.cleanedJid))}

        serverInfos
                .forEach{
                    // Merge rule: an incoming info with hasInfo always wins, and one without it is
                    // stored only when no entry exists or the existing entry also lacks info. For
                    // example, a stored entry with info survives an incoming bare entry for the
                    // same jid.
                    val inList = getRoomInfoByJid(it.cleanedJid)

                    //never replace room info that has info and is already present
                    if(it.hasInfo){
                        serverRoomsMap[it.cleanedJid] = it
                    }else if(inList==null || !inList.hasInfo){
                        serverRoomsMap[it.cleanedJid] = it
                    }
                }

        //remove rooms not in the list
        val toRemove = mutableMapOf<String,LocalRoomInfo>()
        for ((s, info) in serverRoomsMap) {
            run {
                // Any key not among serverInfos goes, including the placeholders added by
                // addChatRoom, since local rooms were filtered out above.
                val inListRoom = serverInfos.find { it.cleanedJid == s }
                if (inListRoom == null) {
                    toRemove[s] = info
                }
            }
        }

        toRemove.forEach{
            serverRoomsMap.remove(it.key)
        }

        observableServerRoomListChanged.onNext(serverRoomsMap.values.toList())
    }

    /**
     * Unlike the other room-info changes, this publishes no snapshot.
     */
    override fun removeRoomInfosForAcc(accId: String) {

        val accRooms = mutableMapOf<String,LocalRoomInfo>()
        for ((s, localRoomInfo) in serverRoomsMap) {
            if(localRoomInfo.accId == accId){
                accRooms[s] = localRoomInfo
            }
        }

        accRooms.forEach{
            serverRoomsMap.remove(it.key)
        }

    }

    override fun roomNameInTheList(name: String): Boolean {
        return serverRoomsMap.values.toList().any { it.name==name }
    }

    /**
     * Only entries with hasInfo are returned, sorted by name. A non-empty query keeps those whose
     * name or description contains it ignoring case, so "dev" matches "DevOps".
     */
    override fun getServerRoomList(query:String): MutableList<LocalRoomInfo> {
        if(query.isEmpty()){

            return serverRoomsMap.values.toList().filter { it.hasInfo }
                    .sortedBy { it.name }.toMutableList()
        }else{
            return serverRoomsMap.values.toList().filter {
                it.hasInfo && (it.name.contains(query,true) || it.description.contains(query,true))
            }.toList().sortedBy { it.name }.toMutableList()
        }
    }

    override fun getAllPrivateChatRooms(): Single<List<ChatRoom>> {
        return imDb.getChatRoomDao().getAllPrivateChatRooms()
    }

    override fun getFilteredMessagesWithOffsetForChat(id: Long, offset: Int, limit: Int, filter: String): MutableList<Message>  {
        return imDb.getChatRoomDao().getFilteredMessagesWithOffsetForChat(id,offset,limit,filter)
    }

    override fun destroy(){
        // The counter is stopped before the database it reads through is closed.
        chatCounter.destroy()
        imDb.close()
    }



}
