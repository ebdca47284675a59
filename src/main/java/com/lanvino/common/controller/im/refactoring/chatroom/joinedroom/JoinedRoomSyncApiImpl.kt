/*
 * Keeps the list of joined chat rooms in the XMPP account's private storage entry in step with
 * local changes. Callers queue rooms to add or remove and per-room field values, and read events
 * from the room repository feed last-viewed times into the same queue, all in tasks on
 * imExecutorService. A 30-second timer, restarted by requestFetch, asks the account for the stored
 * data. onPrivateStorageDataEvent parses the returned XML, applies the queues, writes the XML back
 * when something changed, rebuilds the roomsActive cache and emits the merged list.
 */
package com.lanvino.common.controller.im.refactoring.chatroom.joinedroom

import android.util.Log
import android.util.Xml
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo
import com.lanvino.common.util.CrashInDebug
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents
import com.counterpath.sdk.pb.Xmpp.XmppStorageData
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.io.StringReader
import java.io.StringWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.InputSource
import org.xmlpull.v1.XmlSerializer

class JoinedRoomSyncApiImpl(
    val xmppAccount: XmppAccount,
    private val imExecutorService: ExecutorService,
    private val repo: ChatRoomRepo
) : JoinedRoomSyncApi, XmppAccountHandler {

    /**
     * Carries chat key and time pairs from updateLastViewTime and both repository streams into the
     * single subscriber below, which turns them into pending LAST_VIEWED fields.
     */
    private val updateLastTime: Subject<Pair<String, Long>> = PublishSubject.create()
    private val disposables = CompositeDisposable()
    private var intervalSubscription: Disposable? = null

    /**
     * Registers for account events before the timer starts, so the first storage response reaches
     * onPrivateStorageDataEvent. The lambdas here read fieldsToBeUpdated and roomsActive, which
     * are declared below and initialised in textual order after this block.
     */
    init {
        xmppAccount.addHandler(this)
        // The filter drops empty keys and times not greater than the active room's joinTime. A
        // room missing from roomsActive compares against 0, so any positive time passes. With
        // joinTime 500, a time of 400 is dropped and 600 goes on.
        disposables.add(
            updateLastTime
                .observeOn(Schedulers.from(imExecutorService))
                .filter { pair ->
                    pair.first.isNotEmpty() && pair.second > (roomsActive[ImpsUtils.removeDomainFromAddress(pair.first)]?.joinTime
                        ?: 0L)
                }
                .subscribe({ (chatKey, time) ->
                    fieldsToBeUpdated.firstOrNull { it.first == chatKey && it.second.first == JoinRoomStorageField.LAST_VIEWED }
                        ?.let { fieldsToBeUpdated.remove(it) }
                    // Any earlier pending LAST_VIEWED for this key was removed just above, so the
                    // newest passing time is the one written on the next merge.
                    fieldsToBeUpdated.add(chatKey to (JoinRoomStorageField.LAST_VIEWED to time.toString()))
                }, {})
        )
        disposables.add(
            repo.onMessagesReadObservable
                .observeOn(Schedulers.from(imExecutorService))
                .map { messages ->
                    val latestMessage = messages.maxByOrNull { it.creationTime }
                    val chatRoom =
                        latestMessage?.let { message -> repo.getChatRoom(message.chatId) }
                    if (latestMessage != null && chatRoom != null) {
                        chatRoom.chatKey to latestMessage.creationTime
                    } else {
                        "" to -1L
                    }
                }
                .subscribe({ (chatKey, creationTime) ->
                    updateLastTime.onNext(chatKey to creationTime)
                }, {

                })
        )
        disposables.add(
            repo.onRoomReadObservable
                .observeOn(Schedulers.from(imExecutorService))
                .subscribe({ rooms ->
                    rooms.forEach {
                        // Marking a room read stamps it with the current time in milliseconds, not
                        // with a message time.
                        updateLastTime.onNext(it.chatKey to System.currentTimeMillis())
                    }
                }, {

                })
        )
        // The timer's initial delay is 0, so a fetch is requested as soon as the object is built.
        initSubscription()
    }

    override fun joinRoomsListChangedObservable(): Subject<List<JoinedRoomData>> = joinedRoomsListChangedObservable


    /**
     * One parser instance is reused by every parseXmlResponse call; those calls come from tasks on
     * imExecutorService.
     */
    private val saxParer: SAXParser = SAXParserFactory.newInstance().newSAXParser()
    private val joinedRoomsListChangedObservable: PublishSubject<List<JoinedRoomData>> =
        PublishSubject.create()
    /**
     * These are the pending additions, removals and field updates. They are filled in tasks on
     * imExecutorService and emptied by every merge in onPrivateStorageDataEvent.
     */
    private val roomsToBeAdded: MutableList<JoinedRoomData> = mutableListOf()
    private val roomsToBeDeleted: MutableList<JoinedRoomData> = mutableListOf()
    /**
     * Each entry maps a chat key to a (field, value as string) pair. updateField, updateFields and
     * the last-viewed subscriber remove any match before adding, keeping one entry per key and
     * field.
     */
    private val fieldsToBeUpdated: MutableList<Pair<String, Pair<JoinRoomStorageField, String>>> =
        mutableListOf()
    /**
     * Holds the last merged list, keyed by room id with the domain removed. The last-viewed filter
     * and getLastViewedMessageTimeInMs read it, and each merge replaces it wholesale.
     */
    private val roomsActive = ConcurrentHashMap<String, JoinedRoomData>()

    override fun fetchAndUpdate() {
        Log.d(TAG, "fetchAndUpdate")
        // Only sends the request; the data arrives later in onPrivateStorageDataEvent.
        xmppAccount.GetPrivateStorageData()
    }

    override fun addJoinedRoom(room: JoinedRoomData) {
        imExecutorService.execute {
            Log.d(TAG, "Add joined room: $room")
            roomsToBeAdded.add(room)
            // Restarting the timer fetches at once, so the added room is merged with the current
            // stored list instead of waiting up to 30 seconds.
            requestFetch()
        }
    }

    override fun addJoinedRooms(rooms: List<JoinedRoomData>) {
        Log.d(TAG, "Add joined rooms: ${rooms.map { it.roomName }.joinToString()}")
        // An empty list queues nothing and does not restart the timer.
        if (rooms.isNotEmpty()) {
            // Copied first, as callers clear their list once this returns.
            val added = rooms.toList()
            imExecutorService.execute {
                roomsToBeAdded.addAll(added)
                requestFetch()
            }
        }
    }

    override fun removeJoinedRoom(room: JoinedRoomData) {
        imExecutorService.execute {
            roomsToBeDeleted.add(room)
            requestFetch()
        }
    }

    /**
     * Unlike the add and remove methods, field updates do not restart the timer; they wait for the
     * next tick or an explicit requestFetch.
     */
    override fun updateFields(newFields: List<Pair<String, Pair<JoinRoomStorageField, String>>>) {
        imExecutorService.execute {
            newFields.forEach { field ->
                fieldsToBeUpdated.firstOrNull { it.first == field.first && it.second.first == field.second.first }
                    ?.let { fieldsToBeUpdated.remove(it) }
                fieldsToBeUpdated.add(field)
            }
        }
    }

    override fun updateLastViewTime(jid: String, time: Long) {
        imExecutorService.execute {
            // Passes through the same filter as read events, so a time not after the room's
            // joinTime is ignored.
            updateLastTime.onNext(jid to time)
        }
    }

    override fun updateField(newField: Pair<String, Pair<JoinRoomStorageField, String>>) {
        imExecutorService.execute {
            Log.d(
                TAG,
                "updateField: jid ${newField.first} id ${newField.second.first} value ${newField.second.second}"
            )
            // Replacing any pending value for the same key and field keeps only the latest one.
            fieldsToBeUpdated.firstOrNull { it.first == newField.first && it.second.first == newField.second.first }
                ?.let { fieldsToBeUpdated.remove(it) }
            fieldsToBeUpdated.add(newField)
        }
    }

    override fun getLastViewedMessageTimeInMs(chatKey: String): Long {
        // Stored times are in seconds, so the result is scaled by 1000. A lastViewed of 42 gives
        // 42000, and an unknown room gives -1 * 1000 = -1000.
        return (roomsActive[ImpsUtils.removeDomainFromAddress(chatKey)]?.lastViewed ?: -1L) * 1000
    }

    private fun initSubscription() {
        // Ticks at 0 s and then every 30 s on imExecutorService, each tick requesting the stored
        // data.
        intervalSubscription =
            Observable.interval(
                0,
                30L,
                TimeUnit.SECONDS,
                Schedulers.from(imExecutorService)
            )
                .subscribe({ fetchAndUpdate() },
                    {
                        CrashInDebug.with(TAG, it)
                    })
    }

    override fun requestFetch() {
        // Disposing and recreating the interval makes a tick fire immediately and pushes the next
        // periodic one 30 seconds out.
        intervalSubscription?.dispose()
        initSubscription()
    }

    private fun parseXmlResponse(xmlData: String): MutableList<JoinedRoomData> {
        Log.d(TAG, "parsing xml response: $xmlData")
        val xmlHandler = XMPPDataStorageXmlHandler()
        // The handler collects rooms while parsing. Malformed XML makes parse throw, which ends
        // the calling task before the queues are applied or cleared.
        saxParer.parse(InputSource(StringReader(xmlData)), xmlHandler)
        return xmlHandler.joinedRooms
    }

    private fun parseToXml(list: List<JoinedRoomData>): String {
        val xmlSerializer: XmlSerializer = Xml.newSerializer()
        val writer = StringWriter()
        xmlSerializer.setOutput(writer)
        // Produces a joinedRooms root holding one room element per entry, each with its five
        // fields in a fixed order and tag names from JoinRoomStorageField.
        xmlSerializer.startDocument("UTF-8", true)
        xmlSerializer.startTag(null, KEY)
        list.forEach { joinedRoomData ->
            xmlSerializer.startTag(null, "room")

            xmlSerializer.startTag(null, JoinRoomStorageField.ROOM_ID.xmlTag)
            xmlSerializer.text(joinedRoomData.roomId)
            xmlSerializer.endTag(null, JoinRoomStorageField.ROOM_ID.xmlTag)

            xmlSerializer.startTag(null, JoinRoomStorageField.ROOM_CREATOR.xmlTag)
            xmlSerializer.text(joinedRoomData.roomCreator)
            xmlSerializer.endTag(null, JoinRoomStorageField.ROOM_CREATOR.xmlTag)

            xmlSerializer.startTag(null, JoinRoomStorageField.JOIN_TIME.xmlTag)
            xmlSerializer.text(joinedRoomData.joinTime.toString())
            xmlSerializer.endTag(null, JoinRoomStorageField.JOIN_TIME.xmlTag)

            xmlSerializer.startTag(null, JoinRoomStorageField.ROOM_NAME.xmlTag)
            xmlSerializer.text(joinedRoomData.roomName)
            xmlSerializer.endTag(null, JoinRoomStorageField.ROOM_NAME.xmlTag)

            xmlSerializer.startTag(null, JoinRoomStorageField.LAST_VIEWED.xmlTag)
            xmlSerializer.text(joinedRoomData.lastViewed.toString())
            xmlSerializer.endTag(null, JoinRoomStorageField.LAST_VIEWED.xmlTag)
            xmlSerializer.endTag(null, "room")
        }
        xmlSerializer.endTag(null, KEY)
        xmlSerializer.endDocument()
        xmlSerializer.flush()
        return writer.toString()
    }

    override fun onPrivateStorageDataEvent(
        xmppAccount: XmppAccount,
        evt: XmppAccountEvents.XmppPrivateStorageDataEvent
    ) {
        imExecutorService.execute {
            var changed = false
            // A missing storage entry or an empty value is treated as an empty stored list, so
            // only the queued data is written.
            val remoteXmppList =
                evt.xmppStorageData.firstOrNull { it.name == KEY }
                    ?.value?.let { if (it.isNotEmpty()) parseXmlResponse(it) else mutableListOf() }
                    ?: mutableListOf()

            Log.d(
                TAG,
                "Original list: ${remoteXmppList.joinToString(transform = { "${it.roomName}(${it.roomId})" })}"
            )
            // Queued rooms are added only if no stored room matches by hasSameChatKey; duplicates
            // are dropped without notice.
            roomsToBeAdded.forEach { room ->
                if (remoteXmppList.none { it.hasSameChatKey(room.roomId) }) {
                    remoteXmppList.add(room)
                    changed = true
                }
            }
            // The queues are cleared here and below whether or not a write follows.
            roomsToBeAdded.clear()
            fieldsToBeUpdated.forEach { fieldToUpdate ->
                val chatKey = fieldToUpdate.first
                val field = fieldToUpdate.second
                Log.d(
                    TAG,
                    "updating $chatKey id ${field.first} value ${field.second}"
                )
                // Field updates look up rooms by exact roomId, unlike add and delete, which use
                // hasSameChatKey. A missing room is created only for a ROOM_NAME update; for any
                // other field joinedRoomToUpdate stays null.
                val joinedRoomToUpdate = remoteXmppList.firstOrNull { it.roomId == chatKey }
                    ?: if (field.first == JoinRoomStorageField.ROOM_NAME) {
                        JoinedRoomData(chatKey).also {
                            remoteXmppList.add(it)
                        }
                    } else {
                        null
                    }
                // With a null room, the ROOM_CREATOR, JOIN_TIME and LAST_VIEWED branches still
                // find a difference and set changed. This causes a write even though no list entry
                // was edited.
                when (field.first) {
                    JoinRoomStorageField.ROOM_NAME -> {
                        if (joinedRoomToUpdate?.roomName != field.second) {
                            joinedRoomToUpdate?.roomName = field.second
                            changed = true
                        }
                    }
                    JoinRoomStorageField.ROOM_CREATOR -> {
                        if (joinedRoomToUpdate?.roomCreator != field.second) {
                            joinedRoomToUpdate?.roomCreator = field.second
                            changed = true
                        }
                    }
                    JoinRoomStorageField.JOIN_TIME -> {
                        // The value must be a decimal number. Otherwise toLong() throws, ending
                        // the task before the queues are cleared.
                        if (joinedRoomToUpdate == null || joinedRoomToUpdate.joinTime != field.second.toLong()) {
                            joinedRoomToUpdate?.joinTime = field.second.toLong()
                            changed = true
                        }
                    }
                    JoinRoomStorageField.LAST_VIEWED -> {
                        if (joinedRoomToUpdate == null || joinedRoomToUpdate.lastViewed != field.second.toLong()) {
                            joinedRoomToUpdate?.lastViewed = field.second.toLong()
                            changed = true
                        }
                    }
                    else -> {

                    }
                }
            }
            fieldsToBeUpdated.clear()
            Log.d(
                TAG,
                "Room to delete: ${roomsToBeDeleted.joinToString(transform = { "${it.roomId}" })}"
            )
            // Deletions run after additions and field updates, so a room queued for both in one
            // merge ends up removed.
            roomsToBeDeleted.forEach { room ->
                remoteXmppList.firstOrNull { it.hasSameChatKey(room.roomId) }
                    ?.let { roomToDelete ->
                        remoteXmppList.remove(roomToDelete)
                        changed = true
                    }
            }
            roomsToBeDeleted.clear()

            // These conversions do not set changed, so a time converted from milliseconds is
            // written back only when another change causes a write.
            fixTimesToSeconds(remoteXmppList)

            // Builds the XML for the log even when nothing is sent.
            Log.d(TAG, "sending xml: ${parseToXml(remoteXmppList)}")

            if (changed) {
                val updatedXml = parseToXml(remoteXmppList)
                val storageData = XmppStorageData()
                storageData.name = KEY
                storageData.value = updatedXml
                // Sends the whole merged list under KEY, not just the changes.
                xmppAccount.SetPrivateStorageData(listOf(storageData))
            }
            // Rebuilt from the merged list on every response, changed or not, keyed by room id
            // without domain.
            roomsActive.clear()
            remoteXmppList.forEach { roomsActive[ImpsUtils.removeDomainFromAddress(it.roomId)] = it }
            Log.d(
                TAG,
                "New list: ${roomsActive.values.toList().joinToString(postfix = "/n")}"
            )
            // Observers get the full merged list after every response, even when nothing changed.
            joinedRoomsListChangedObservable.onNext(remoteXmppList)

        }
    }

    // Times that are still in milliseconds are converted to seconds
    private fun fixTimesToSeconds(list: MutableList<JoinedRoomData>) {
        list.forEach { joinedRoomData ->
            if (joinedRoomData.joinTime * 1000 > System.currentTimeMillis()) {
                joinedRoomData.joinTime /= 1000
            }
            if (joinedRoomData.lastViewed * 1000 > System.currentTimeMillis()) {
                joinedRoomData.lastViewed /= 1000
            }
        }
    }

    override fun destroy() {
        // Unregistering and disposing stop new fetches and event handling. The subjects are not
        // completed, so their observers get no completion signal.
        xmppAccount.removeHandler(this)
        intervalSubscription?.dispose()
        disposables.dispose()
    }

    /**
     * The remaining account events are not used here and are ignored.
     */
    override fun onAccountStatusChangedEvent(
        account: XmppAccount?,
        event: XmppAccountEvents.XmppAccountStatusChangedEvent?
    ) {
    }

    override fun onError(account: XmppAccount?, event: XmppAccountEvents.XmppErrorEvent?) {
    }

    override fun onLicensingError(
        account: XmppAccount?,
        event: XmppAccountEvents.XmppLicensingErrorEvent?
    ) {
    }

    override fun onStreamManagementState(
        account: XmppAccount?,
        event: XmppAccountEvents.XmppStreamManagementStateEvent?
    ) {
    }

    override fun onXmppEntityTimeEvent(
        account: XmppAccount?,
        event: XmppAccountEvents.XmppEntityTimeEvent?
    ) {
    }

    companion object {
        const val TAG = "JoinedRoomSyncApiImpl"
        /**
         * Names both the private storage entry and the root XML element.
         */
        const val KEY = "joinedRooms"
    }
}
