/*
 * Turns chat room requests (create, join, send, invite, kick, leave, delete, sync) into SDK calls
 * on XmppMultiUserChat objects, and copies the results into the ChatRoomRepo store. Most public
 * methods hand their work to the shared imExecutorService, so the cache and the per-account maps
 * are changed there rather than on the caller's thread. A ChatRoomCache links each chat key to its
 * SDK chat and a ChatRoomCacheState such as WAITING_TO_JOIN or JOINED_SYNCED. Later steps read
 * that state to decide whether to update, join or leave a room. Per-account maps hold sync APIs,
 * disposables and the service entry for each user@domain. accountConnected clears those entries
 * through accountDisconnected before it queues the connect task, and SDK events come back through
 * the handler built from this instance.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.AccountsFilter
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.ChatApi
import com.lanvino.common.controller.im.refactoring.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.refactoring.chatroom.joinedroom.JoinedRoomSyncApi
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo
import com.lanvino.common.controller.im.refactoring.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import com.lanvino.common.controller.im.refactoring.xmppgroup.CollabChatInfo
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmppmultiuserchat

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.math.max

/**
 * chatApi supplies the SIP stack manager and chatRoomRepo is the local store. accountController
 * lists the accounts, and imExecutorService runs the room work and the observer task started in
 * init.
 */
class ChatRoomApiImpl(val chatApi: ChatApi,
                      val chatRoomRepo: ChatRoomRepo,
                      val context: Context,
                      private val accountController: IAccountsCtrlActions,
                      val imExecutorService: ScheduledExecutorService) : ChatRoomApi {

    internal val TAG = "ChatRoomApi"
    /**
     * Links chat keys and SDK chats to cache items that carry a ChatRoomCacheState.
     * clearCacheForAccount empties it per account.
     */
    internal val cache = ChatRoomCache()

    // Rx disposables
    internal val disposables = CompositeDisposable()

    // Temp messages keyed by the request id returned when sending to the server
    internal val tempMessages = mutableMapOf<Int, Message>()


    internal val alreadySavedMessages = mutableListOf<String>()

    /**
     * Accounts whose room lists updateRoomList requests. accountDisconnected removes an account
     * from this set.
     */
    internal val activeAccounts: MutableSet<XmppAccount> = HashSet()
    /**
     * One JoinedRoomSyncApi per account. deleteRoom and leaveRoom find it through the chat's
     * account to drop a room from the synced list, and accountDisconnected destroys it.
     */
    internal val joinedRoomSyncApis = mutableMapOf<XmppAccount, JoinedRoomSyncApi>()
    /**
     * Sync subscription per account. It is disposed and removed on disconnect.
     */
    internal val syncDisposables = mutableMapOf<XmppAccount, Disposable>()

    /**
     * Keyed by user@domain as built by getUserAtDomain. isServiceAvailable and isGroupChatCapable
     * only test whether a key is present, and initCollabSync defers collab chats until the account
     * has an entry.
     */
    internal val serviceForAccount = HashMap<String, String>()

    internal val waitingForInfo = mutableMapOf<XmppAccount, MutableList<String>>()

    /**
     * Interval subscription started by getRoomInfos for each account. stopGettingRoomInfos
     * disposes it but leaves the entry in the map.
     */
    private val roomInfoDisposables = mutableMapOf<XmppAccount, Disposable>()

    internal val stackManager: SipStackManager?
        get() = chatApi.stackManager

    /**
     * A PublishSubject, so a subscriber receives only the error events emitted after it
     * subscribes. It is exposed to callers as onErrorEventObservable.
     */
    internal val errorEventObservable: Subject<ChatRoomErrorEvent> = PublishSubject.create<ChatRoomErrorEvent>()

    override val onErrorEventObservable: Subject<ChatRoomErrorEvent>
        get() = errorEventObservable

    internal val joinedRoomsToSync = mutableListOf<JoinedRoomData>()

    init {
        // Queues the room observer task once, when the instance is built.
        imExecutorService.execute(RoomObserverTask(this))
    }

    internal val pendingRoomSyncing = mutableMapOf<XmppAccount, List<JoinedRoomData>>()

    /**
     * Resets state left from an earlier session before the connect task runs. accountDisconnected
     * drops the per-account entries at once on this thread, and the cache clear is queued on the
     * executor ahead of AccountConnectedTask.
     */
    override fun accountConnected(xmppAccount: XmppAccount) {
        accountDisconnected(xmppAccount)
        clearCacheForAccount(xmppAccount)
        imExecutorService.execute(AccountConnectedTask(this, xmppAccount))
    }

    /**
     * Runs on the caller's thread, not the executor. Each step tolerates a missing entry, so
     * calling this for an account that was never connected changes nothing.
     */
    override fun accountDisconnected(xmppAccount: XmppAccount) {
        Log.d(TAG, "accountDisconnected " + getUserAtDomain(xmppAccount))
        activeAccounts.remove(xmppAccount)
        joinedRoomSyncApis[xmppAccount]?.destroy()
        joinedRoomSyncApis.remove(xmppAccount)
        syncDisposables.remove(xmppAccount)?.dispose()
        serviceForAccount.remove(getUserAtDomain(xmppAccount))
    }

    /**
     * Creates a chat through createChat with an empty id and joins it under the account's
     * username, asking for history since the room's last stored message. It then requests the room
     * configuration and caches the chat as JOINED_WAITING_FOR_SYNC, keyed by the ChatRoom. If no
     * registered XMPP account matches chatRoom.accountId, nothing happens.
     */
    override fun createRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            val xmppAccount = getXmppAccount(chatRoom.accountId)
            if (xmppAccount != null) {
                val xmppApiMultiUserChat: XmppApiMultiUserChat = XmppApiMultiUserChat.get(xmppAccount)
                xmppApiMultiUserChat?.let { xmppMultiUserChatApi ->
                    var chat = xmppMultiUserChatApi.createChat("")
                    chat?.let { xmppMultiUserChat ->
                        xmppMultiUserChat.join(false, true, xmppAccount.settings.username, "",
                                getLastMessageDateString(chatRoom), mutableListOf())
                        Log.d(TAG, "requestingConfiguration")
                        xmppMultiUserChat.requestConfigurations()
                        cache.add(xmppMultiUserChat, chatRoom)
                        cache.setState(xmppMultiUserChat, ChatRoomCacheState.JOINED_WAITING_FOR_SYNC)
                    }
                }
            }
        }
    }


    /**
     * Runs initCollabSync on the executor when subscribed. The Single emits the stored room id, or
     * -1 when the room is put on the collab waiting list or no id comes back.
     */
    override fun initCollabChat(roomId: String, username: String, account: XmppAccount): Single<Long> {
        return Single.fromCallable { initCollabSync(roomId, username, account) }
            .subscribeOn(Schedulers.from(imExecutorService))
    }

    private fun initCollabSync(roomId: String, username: String, account: XmppAccount): Long {
        // Marks roomId as a collab chat before any check, so the mark stays even when this call
        // returns early.
        cache.addAsCollabChat(roomId)
        var storedRoom = chatRoomRepo.getChatRoomByChatKey(roomId)
        var chat = cache.getChatRoomCacheItem(roomId)?.xmppChat
        // Both a stored room and a cached chat exist, so the room is already set up and its id is
        // returned with no SDK call.
        if (storedRoom != null && chat != null) {
            return storedRoom.id
        }
        // Without a service entry the join is deferred: a CollabChatInfo is queued on the cache's
        // waiting list and -1 is returned, even when a stored room exists.
        if (serviceForAccount[getUserAtDomain(account)] == null) {
            cache.addToCollabWaitingList(CollabChatInfo(roomId, username, account))
            return -1;
        }
        if (chat == null) {
            val xmppApiMultiUserChat: XmppApiMultiUserChat = XmppApiMultiUserChat.get(account)
            val cachedChat = xmppApiMultiUserChat.createChat(roomId)
            val history = mutableListOf<Xmppmultiuserchat.XmppMultiUserChatHistoryItem>()
            // Requests history with the string "seconds:7200" rather than the "since:" form that
            // the other joins use.
            cachedChat?.join(true, false, username, "", "seconds:7200", history)
            cache.add(cachedChat, roomId, false, true)
            // leaveNonSyncedRooms only acts on JOINED_SYNCED, so a collab chat in this state is
            // never marked LEFT by it.
            cache.setState(roomId, ChatRoomCacheState.JOINED_NOT_SYNCABLE)
            cachedChat.requestConfigurations()
            Log.d(TAG, "initCollabChat: chat added: " + roomId)
        }


        // A new room is saved with the collab type and the fixed name "Vccs Room", and the id that
        // addChatRoom returns is used. An existing room keeps its id. A null from either branch
        // becomes -1.
        return if (storedRoom == null) {
            val chatRoom = ChatRoom(
                roomTypeId = ChatRoom.COLLAB_ROOM_TYPE,
                chatKey = roomId,
                name = "Vccs Room",
                accountId = getUserAtDomain(account)
            )
            storedRoom = chatRoom
            storedRoom?.let {
                chatRoomRepo.addChatRoom(it)
            }
        } else {
            storedRoom?.id
        } ?: -1
    }

    /**
     * Takes the account part of the buddy key, passes it through ImpsUtils.removePortFromDomain,
     * and looks the result up in serviceForAccount. That map is keyed by user@domain, so only a
     * result in that form can match.
     */
    override fun isGroupChatCapable(buddyKey: String): Boolean {
        return serviceForAccount.containsKey(
            ImpsUtils.removePortFromDomain(
                BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey)
            )
        )
    }

    override fun isServiceAvailable(userAtDomain: String): Boolean {
        return serviceForAccount.containsKey(userAtDomain)
    }

    /**
     * Takes the first XMPP account whose user@domain equals accId and that is registered. Returns
     * null when none matches, or when the stack manager or its registration manager is null.
     */
    private fun getXmppAccount(accId: String): XmppAccount? {
        val account = accountController.getAccounts(AccountsFilter.XMPP)
            .firstOrNull { accId == getUserAtDomain(it) && it.isRegistered }
        return account?.let { stackManager?.registrationManager?.getXmppAccount(it) }
    }

    /**
     * Records a message only when the room's chat is cached. The SDK request id becomes the key in
     * tempMessages. The Message starts as STATUS_SENDING, with creation and mod times set to now
     * and `from` set to the room's chat key. Nothing is written to the repository here.
     */
    override fun sendMessage(chatRoom: ChatRoom, message: String) {
        imExecutorService.execute {
            val chat = cache.getXmppChat(chatRoom.chatKey)

            // Sends the message to the server and gets a request id for the sent message.
            val requestId = chat?.sendMessage(message, "") ?: -1

            // If the chat room is not in the cache, we can't proceed with sending this message
            if (requestId == -1) {
                Log.d(TAG, "sendMessage: Chat room not found in cache")
                return@execute
            }

            val currentTimeMillis = Date().time
            val msg = Message(
                chatId = chatRoom.id,
                status = InstantMessageData.STATUS_SENDING,
                creationTime = currentTimeMillis,
                modTime = currentTimeMillis,
                body = message,
                `from` = chatRoom.chatKey
            )

            // Add the message to the temporary messages.
            tempMessages[requestId] = msg
        }
    }

    /**
     * Reconciles the server's joined-room list with the cache and the store. A room that is cached
     * and joined only has its stored fields updated. Any other room is created or reused, its chat
     * is cached as WAITING_TO_JOIN_FROM_SYNC with the unsaved room attached, and room info is
     * requested instead of a join.
     */
    internal fun joinSyncedRooms(list: List<JoinedRoomData>, xmppAccount: XmppAccount) {
        val xmppApiMultiUserChat = XmppApiMultiUserChat.get(xmppAccount)

        // Blocks the calling thread until the repository returns every stored room. The list is
        // read once and reused for all entries.
        val chatRooms = chatRoomRepo.getAllChatRooms().blockingGet()

        val localKeys = chatRooms.map { it.chatKey }

        list.forEach { joinedRoomData ->
            Log.d(TAG, "Cached in sync: ${joinedRoomData.roomId}")
            if (cache.getXmppChat(joinedRoomData.roomId) != null && cache.joined(joinedRoomData.roomId)) {
                val localChatRoom = chatRooms.firstOrNull { it.hasSameChatKey(joinedRoomData.roomId) }

                localChatRoom?.let { localRoom ->
                    var owners = ParticipantsSet()

                    val creator = joinedRoomData.roomCreator
                    // A non-empty creator gives a set holding that one buddy key. An empty creator
                    // leaves owners empty, which replaces any stored owners.
                    if (creator.isNotEmpty()) {
                        val ownerBuddyKey = BuddyKeyUtils.getNewBuddyKey(
                            Participant.EParticipantType.XMPP, getUserAtDomain(xmppAccount), creator
                        )
                        owners = ParticipantsSet(ownerBuddyKey)
                    }

                    // Sync times are in seconds and stored times are in milliseconds, so
                    // lastViewed is scaled by 1000 before comparing: lastViewed 1700000000 is
                    // compared with 1700000000000. Join time is compared through joinTimeInSec.
                    // The store is written only when one of these four fields differs.
                    if (localRoom.owners.toString() != owners.toString() ||
                        localRoom.joinTimeInSec != joinedRoomData.joinTime ||
                        localRoom.lastViewedMessage != joinedRoomData.lastViewed * 1000 ||
                        localRoom.name != joinedRoomData.roomName
                    ) {
                        localRoom.owners = owners

                        localRoom.joinTime = joinedRoomData.joinTime * 1000
                        // modTime never moves backwards. With joinTime 1700000000 the candidate is
                        // 1700000000000, and a stored modTime of 1700000005000 is kept.
                        localRoom.modTime = max(joinedRoomData.joinTime * 1000, localRoom.modTime)
                        // An empty name from sync keeps the stored name in this branch. The join
                        // branch below assigns the name even when it is empty.
                        if (joinedRoomData.roomName.isNotEmpty()) {
                            localRoom.name = joinedRoomData.roomName
                        }
                        localRoom.lastViewedMessage = joinedRoomData.lastViewed * 1000

                        chatRoomRepo.updateChatRoom(localRoom)
                    }
                }


            } else {
                Log.d(TAG, "Joining room from sync: ${joinedRoomData.roomId} join time: ${joinedRoomData.joinTime}")

                // Reuses the stored room when its key is present. Otherwise a new unsaved ChatRoom
                // is built with join and mod times taken from the sync data in milliseconds.
                val shouldUpdate = localKeys.contains(joinedRoomData.roomId)
                val localChatRoom = if (shouldUpdate) {
                    chatRooms.firstOrNull { it.hasSameChatKey(joinedRoomData.roomId) }
                } else {
                    ChatRoom(
                        roomTypeId = -10,
                        chatKey = joinedRoomData.roomId,
                        accountId = getUserAtDomain(xmppApiMultiUserChat.account),
                        joinTime = joinedRoomData.joinTime * 1000,
                        modTime = joinedRoomData.joinTime * 1000
                    )
                }

                localChatRoom?.let { localRoom ->
                    var owners = ParticipantsSet()

                    val creator = joinedRoomData.roomCreator
                    if (creator.isNotEmpty()) {
                        val ownerBuddyKey = BuddyKeyUtils.getNewBuddyKey(
                            Participant.EParticipantType.XMPP, getUserAtDomain(xmppAccount), creator
                        )
                        owners = ParticipantsSet(ownerBuddyKey)
                    }

                    localRoom.owners = owners

                    localRoom.joinTime = joinedRoomData.joinTime * 1000

                    localRoom.modTime = joinedRoomData.joinTime * 1000
                    // Sets creationTime only when it is still zero and the user owns the room,
                    // using the join time in milliseconds.
                    if (localRoom.creationTime == 0L && localRoom.isUserOwner) {
                        localRoom.creationTime = joinedRoomData.joinTime * 1000
                    }
                    localRoom.lastViewedMessage = joinedRoomData.lastViewed * 1000

                    localRoom.name = joinedRoomData.roomName

                    // Reuses a cached chat or creates one. No join is sent here, and the room
                    // stays unsaved: it is only attached to the cache item before room info is
                    // requested.
                    getMultiUserChat(localRoom.chatKey, xmppApiMultiUserChat)?.let { xmppMultiUserChat ->
                        cache.add(xmppMultiUserChat, localRoom.chatKey)

                        // Initially this chat is waiting to join
                        cache.setState(localRoom.chatKey, ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC)

                        // We are setting the not saved chat rooms to the cache items for reference
                        cache.getChatRoomCacheItem(xmppMultiUserChat)?.let { it.notSavedchatRoom = localRoom }

                        xmppMultiUserChat.getRoomInfo()

                        // The log call runs getLastMessageDateString, which does a blocking
                        // repository query.
                        Log.d(TAG, "Planning to Join to room ${localRoom.chatKey} with string: " + getLastMessageDateString(localRoom))
                    }
                }
            }
        }
    }

    /**
     * Stored rooms missing from the server's list are removed from the cache and saved as LEFT.
     * Any room whose cache state is not JOINED_SYNCED is left alone, even when it is missing from
     * the list.
     */
    internal fun leaveNonSyncedRooms(list: List<JoinedRoomData>) {
        val localChatRooms = chatRoomRepo.getAllChatRooms().blockingGet()
        localChatRooms.forEach { localRoom ->
            val find = list.find { localRoom.hasSameChatKey(it.roomId) }
            if (find == null) {
                if (cache.getState(localRoom.chatKey) != ChatRoomCacheState.JOINED_SYNCED) {
                    return@forEach
                } else {
                    Log.d(TAG, "leaveNonSynced: ${localRoom.chatKey}")
                    cache.remove(localRoom.chatKey)
                    localRoom.state = ChatRoomState.LEFT
                    chatRoomRepo.updateChatRoom(localRoom)
                }
            }
        }
    }

    internal fun getLastMessageDateString(chatRoom: ChatRoom): String {
        // Blocks the calling thread until the last-message lookup finishes.
        val lastMessageForChatRoom = chatRoomRepo.getLastMessageForChatRoom(chatRoom.id).blockingGet()
        // The returned string carries the raw creation time, e.g. a last message created at
        // 1700000000000 gives "since:1700000000000", and a room with no messages gives "since:0".
        return "since:" + (lastMessageForChatRoom?.creationTime ?: 0L).toString()
    }

    /**
     * Does nothing when the room's chat is not cached. Otherwise the invites run on the executor.
     */
    override fun inviteMembers(chatRoom: ChatRoom) {
        imExecutorService.execute {
            val xmppMultiUserChat = cache.getXmppChat(chatRoom.chatKey)
            if (xmppMultiUserChat != null) {
                inviteUninvited(chatRoom, xmppMultiUserChat)
            }
        }

    }

    /**
     * Always saves the room first. Only when its chat is cached does it also request the
     * configuration and set the subject to the room's topic.
     */
    override fun updateRoomDetails(chatRoom: ChatRoom) {
        imExecutorService.execute {
            chatRoomRepo.updateChatRoom(chatRoom)
            val xmppChat = cache.getXmppChat(chatRoom.chatKey)
            if (xmppChat != null) {
                xmppChat.requestConfigurations()
                xmppChat.changeSubject(chatRoom.topic)
            }
        }
    }

    /**
     * Kicks by the participant's remote address with an empty reason, and does nothing when the
     * room is not cached.
     */
    override fun removeMember(chatRoom: ChatRoom, participant: Participant) {
        imExecutorService.execute {
            val chat = cache.getXmppChat(chatRoom.chatKey)
            chat?.kick(participant.remoteAddress, "")
        }
    }

    /**
     * The log line runs at once but the clear is queued, so right after return the cache can still
     * hold this account's rooms.
     */
    override fun clearCacheForAccount(account: XmppAccount) {
        Log.d(TAG, "ClearCacheForAccount " + getUserAtDomain(account))
        imExecutorService.execute {
            cache.clearCacheForAccount(account)
        }
    }

    /**
     * Runs on the caller's thread. Unlike joinRooms, it sets no cache state for a newly created
     * chat.
     */
    fun getRoomInfo(api: XmppApiMultiUserChat, chatKey: String) {
        Log.d(TAG, "getRoomInfo: $chatKey ")
        // A room already in the cache keeps its one entry, with its chat and state.
        val chat = cache.getXmppChat(chatKey) ?: api.createChat(chatKey).also { cache.add(it, chatKey) }
        chat.getRoomInfo()
    }

    /**
     * A no-op for a room that is not cached. The list request itself is queued on the executor by
     * requestMemberList.
     */
    override fun requestMembersList(chatRoom: ChatRoom) {
        cache.getXmppChat(chatRoom.chatKey)?.let {
            requestMemberList(it, chatRoom)
        }

    }

    /**
     * Prepares the given public rooms without joining them. Each room gets an unsaved public
     * ChatRoom stamped with one shared current time. Its chat is cached as WAITING_TO_JOIN with
     * that room attached, and room info is requested.
     */
    @SuppressLint("CheckResult")
    override fun joinRooms(roomsJid: List<LocalRoomInfo>, account: XmppAccount) {
        imExecutorService.execute {
            val xmppApiMultiUserChat: XmppApiMultiUserChat = XmppApiMultiUserChat.get(account)
            val currentTimeMillis = System.currentTimeMillis()

            roomsJid.forEach { localRoomInfo ->

                val localRoom = ChatRoom(
                    roomTypeId = -10,
                    chatKey = localRoomInfo.cleanedJid,
                    name = localRoomInfo.name,
                    accountId = getUserAtDomain(account),
                    publicRoom = true,
                    joinTime = currentTimeMillis,
                    modTime = currentTimeMillis
                )

                getMultiUserChat(localRoom.chatKey, xmppApiMultiUserChat)?.let { xmppMultiUserChat ->
                    cache.add(xmppMultiUserChat, localRoom.chatKey)

                    // Initially this chat is waiting to join
                    cache.setState(localRoom.chatKey, ChatRoomCacheState.WAITING_TO_JOIN)

                    // We are setting the not saved chat rooms to the cache items for reference
                    cache.getChatRoomCacheItem(xmppMultiUserChat)?.let { it.notSavedchatRoom = localRoom }

                    xmppMultiUserChat.getRoomInfo()

                    Log.d(TAG, "Planning to Join to room ${localRoom.chatKey} with string: " + getLastMessageDateString(localRoom))
                }
            }

        }
    }

    /**
     * Returns the cached chat, or a new one from createChat. A new chat is not added to the cache
     * here, so each caller adds it itself.
     */
    private fun getMultiUserChat(chatRoomKey: String, xmppApiMultiUserChat: XmppApiMultiUserChat): XmppMultiUserChat? {
        return cache.getXmppChat(chatRoomKey) ?: xmppApiMultiUserChat.createChat(chatRoomKey)
    }

    /**
     * An owner destroys the room on the server and anyone else leaves it. Then the room is dropped
     * from the sync list of the chat's account. The stored room is deleted in every case,
     * including when no chat is cached.
     */
    override fun deleteRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            Log.d(TAG, "deleteRoom: ${chatRoom.chatKey}")
            var chat = cache.getXmppChat(chatRoom.chatKey)
            if (chat != null) {
                if (chatRoom.isUserOwner == true) {
                    chat.destroy("", "", "")
                } else {
                    chat.leave("")
                }
                joinedRoomSyncApis[chat.api.account]?.removeJoinedRoom(JoinedRoomData(chatRoom.chatKey))
            }
            chatRoomRepo.deleteChatRoom(chatRoom)
        }
    }

    /**
     * Acts only when the chat is cached. It marks the item LOCALLY_LEFT before leaving or
     * destroying, then drops the room from the sync list. The LEFT state is saved through
     * Controllers.get().im.imData.chatRoomRepo, and if that repo is null the state is not stored.
     */
    override fun leaveRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            Log.d(TAG, "leaveRoom: ${chatRoom.chatKey}")
            var chat = cache.getXmppChat(chatRoom.chatKey)
            if (chat != null) {
                cache.setState(chat, ChatRoomCacheState.LOCALLY_LEFT)
                if (chatRoom.isUserOwner == true) {
                    chat.destroy("", "", "")
                } else {
                    chat.leave("")
                }
                joinedRoomSyncApis[chat.api.account]?.removeJoinedRoom(JoinedRoomData(chatRoom.chatKey))
                chatRoom.state = ChatRoomState.LEFT
                Controllers.get().im.imData.chatRoomRepo?.updateChatRoom(chatRoom)
            }
        }
    }

    /**
     * Queues the list request on the executor. The log shows which key the cache still holds for
     * this chat.
     */
    internal fun requestMemberList(chat: XmppMultiUserChat, chatRoom: ChatRoom) {
        imExecutorService.execute {
            Log.d(TAG, "requestMemberList ${chatRoom.chatKey} in cache: ${cache.getChatKeyByChat(chat)}")
            if (chatRoom.publicRoom) {
                // Public rooms request the members list and private rooms the owners list.
                chat.requestList(ChatRoomCache.MEMBERS_LIST_TYPE)
            } else {
                chat.requestList(ChatRoomCache.OWNERS_LIST_TYPE)
            }
        }
    }


    override val chatHandler: XmppMultiUserChatHandler
        get() = handler


    /**
     * Built once per instance with a back reference to it, and returned by chatHandler.
     */
    val handler: XmppMultiUserChatHandler = ChatRoomApiImplHandler(this)

    /**
     * Updates the stored room info for jid only if info for that jid exists. A creation string
     * that fails to parse throws ParseException to the caller before anything is changed. A parsed
     * time of 0, or a room that is not persistent, removes the stored info instead. Otherwise
     * description, anonymous mode and hasInfo are saved, and the topic only when the event state
     * is ready.
     */
    @Throws(ParseException::class)
    internal fun updateLocalRoomInfo(
        jid: String,
        state: Xmppmultiuserchat.XmppMultiUserChatRoomState,
        msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent
    ) {
        var roomInfo = chatRoomRepo.getRoomInfoByJid(jid)
        roomInfo?.let {
            it.creationTime = formatTZStringDate(state.creation).time
            if (it.creationTime == 0L || !state.isPersistent) {
                chatRoomRepo.removeRoomInfoWithJid(jid)
                return
            }

            it.description = state.description

            if (msg.state.isReady) {
                it.topic = state.subject
            }
            // Maps the SDK values 0, 1 and 2. Any other value falls back to NON_ANONYMOUS.
            it.anonymousMode = when (state.anonymousMode) {
                0 -> ChatRoomAnonymousMode.NON_ANONYMOUS
                1 -> ChatRoomAnonymousMode.SEMI_ANONYMOUS
                2 -> ChatRoomAnonymousMode.FULL_ANONYMOUS
                else -> ChatRoomAnonymousMode.NON_ANONYMOUS
            }
            it.hasInfo = true
            chatRoomRepo.updateRoomInfo(it)
        }

    }

    /**
     * Maps SDK error types 0 to 9 to names. Any other value is reported with its number, e.g. 12
     * gives "Unknown 12".
     */
    fun getErrorDescFromType(type: Int): String =
        when (type) {
            0 -> "NoError"
            1 -> "PasswordRequired"
            2 -> "UserBanned"
            3 -> "RoomNotFound"
            4 -> "CreationRestricted"
            5 -> "ReservedNicknameRequired"
            6 -> "NotAMember"
            7 -> "NicknameConflict"
            8 -> "MaximumUsersReached"
            9 -> "OtherError"
            else -> "Unknown $type"
        }

    /**
     * A missing entry does nothing. The disposed subscription stays in the map.
     */
    internal fun stopGettingRoomInfos(xmppAccount: XmppAccount) {
        roomInfoDisposables[xmppAccount]?.dispose()
    }

    /**
     * Observable.interval with no scheduler ticks on RxJava's computation scheduler, so
     * RoomInfoTick runs every 50 ms off the executor until disposed. Errors go to
     * RoomInfosErrorConsumer.
     */
    @SuppressLint("RxDefaultScheduler")
    internal fun getRoomInfos(xmppAccount: XmppAccount) {
        roomInfoDisposables[xmppAccount] = Observable.interval(50, TimeUnit.MILLISECONDS)
            .subscribe(RoomInfoTick(this, xmppAccount), RoomInfosErrorConsumer)
    }

    private fun joinPrivateChatRoomsFromStorage() {
        Log.d(TAG, "Join local Chat Rooms")
        val disposable = chatRoomRepo.getAllChatRooms()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                { chatRooms ->
                    chatRooms.forEach { room ->

                        getXmppAccount(room.accountId)?.let { account ->
                            var api = XmppApiMultiUserChat.get(account)
                            getMultiUserChat(room.chatKey, api)?.let { chat ->
                                chat.join(true, false, account.settings.username,
                                    "", getLastMessageDateString(room), mutableListOf())
                                cache.add(chat, room.chatKey)
                            }
                        }
                    }
                },
                {
                    // error
                    Log.e(TAG, "Join private Chat Rooms ERROR!!! " + it.localizedMessage)
                }
            )

        disposables.add(disposable)
    }

    /**
     * Queued on the executor, where it requests the room list for each account in activeAccounts.
     */
    override fun updateRoomList() {
        imExecutorService.execute {
            activeAccounts.forEach { account ->
                XmppApiMultiUserChat.get(account)?.getRoomList()
            }
        }
    }

    /**
     * Acts only on invited participants who are not already members, matched by remote address.
     * For a private room it calls changeJidAffiliation with 3 and no invite is sent. For a public
     * room it sends an invite.
     */
    internal fun inviteUninvited(chatRoom: ChatRoom, xmppMultiUserChat: XmppMultiUserChat) {
        // People who should be invited
        val toBeInvited = chatRoom.invited

        // People who might have been invited but joined
        val allMembers = chatRoom.members

        toBeInvited
            .forEach {
                if (!allMembers.containsRemoteAddress(it.remoteAddress)) {
                    // For the public rooms we want to invite the participants to the room
                    if (!chatRoom.publicRoom) {
                        Log.d(TAG, "inviting as owner " + it.remoteAddress)
                        xmppMultiUserChat.changeJidAffiliation(it.remoteAddress, 3, "")
                    } else {
                        xmppMultiUserChat.invite(it.remoteAddress, "")
                    }
                    Log.d(TAG, "inviting " + it.remoteAddress)
                }
            }

        // Clears the whole invited list, including people who were skipped as members. The change
        // is made in memory only and is not saved here.
        chatRoom.invited.clear()
    }


    @Throws(ParseException::class)
    private fun formatTZStringDate(stringDate: String): Date {
        val calendar = Calendar.getInstance()
        // Parses UTC timestamps such as "2020-01-02T03:04:05Z"; the literal 'Z' names UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        sdf.calendar = calendar
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.parse(stringDate)
    }
}
