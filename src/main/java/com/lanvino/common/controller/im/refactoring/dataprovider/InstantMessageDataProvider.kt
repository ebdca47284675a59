/*
 * Keeps a sorted, in-memory list of UI message items for one open conversation or chat room, and
 * republishes that list whenever it changes. Change streams from both the conversation store and
 * the chat-room repository are merged into one Flowable, along with reload, load-more and clear
 * requests. Its handler runs on a single-thread executor and patches `list` one event at a time
 * before emitting it. setImConversationData has to set conversationId and isChatRoom first,
 * because every database source filters on them. Selection is tracked by id next to the list, and
 * its count is pushed through a BehaviorSubject. Read marking and the accept, reject and retry
 * lookups also run on the same executor.
 */
package com.lanvino.common.controller.im.refactoring.dataprovider

import android.annotation.SuppressLint
import android.content.Context
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.controller.im.refactoring.IChatApi
import com.lanvino.common.controller.im.refactoring.ImData
import com.lanvino.common.controller.im.refactoring.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.db.entities.isFileTransferUnread
import com.lanvino.common.controller.im.refactoring.db.entities.isJoinedLeavedLocalMessage
import com.lanvino.common.controller.im.refactoring.db.entities.isTransfer
import com.lanvino.common.controller.im.refactoring.db.entities.markRead
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import com.lanvino.common.controller.im.refactoring.roomdb.entities.MessageReadState
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Event codes carried as the first element of each pair in the merged stream. NEW_LIST_EVENT, with
 * value 0, sits in the companion object, so the codes run from 0 to 5.
 */
private const val MESSAGES_ADDED_EVENT = 1

private const val MESSAGES_REMOVED_EVENT = 2

private const val MESSAGES_UPDATED_EVENT = 3

private const val MORE_MESSAGES_EVENT = 4

private const val CLEAN_LIST = 5

private const val ARTICLE_EXTRACTOR_CACHE_SIZE = 50

/**
 * Page size for load-more requests, and also the smallest number of rows a full reload asks for.
 */
private const val DEFAULT_NUMBER_OF_MESSAGES = 50

/**
 * The class is open so that subclasses can replace source, addMessagesToList and
 * getChatRoomMessagesForActiveChatRoom; the shared state is protected for them.
 */
open class InstantMessageDataProvider(
    val mContext: Context,
    val callback: IDataProviderEvents
) {

    /**
     * Read through Controllers on every access instead of being cached, so each use gets whatever
     * ImData the controller holds at that moment.
     */
    protected val imData: ImData get() = Controllers.get().im.imData
    private val chatApi: IChatApi get() = Controllers.get().im.chatApi

    /**
     * Sorted messages and date dividers. Changes happen in methods or blocks synchronized on this
     * provider, and this same instance is what source emits.
     */
    protected var list: ArrayList<MessageListItemData> = ArrayList()
    /**
     * Ids of deleted rows met in loaded pages since the last reload or clear. Those rows take up
     * database positions but never enter list, so their count is added to the paging offset.
     */
    protected val removedMessagesId = HashSet<Long>()

    /**
     * Stream handling, read marking and storage lookups for accept, reject and retry all run on
     * this one thread, so they take effect in the order they were queued.
     */
    val providerExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * When true, the chat-room repository and chat-room sources are used; otherwise the
     * conversation store is used.
     */
    var isChatRoom = false
    /**
     * -1 means no conversation is open. setVisibleMessages does nothing while this value is held.
     */
    protected var conversationId: Long = -1

    /**
     * Ids of selected messages, kept next to each item's selected flag so the count and the
     * storage lookups need no scan of list.
     */
    private val selectedIms = ArrayList<Long>()
    /**
     * Starts at 0 and hands the latest count to each new observer.
     */
    private val mSelectedMessageCountObservable = BehaviorSubject.createDefault(0)

    var hardwiredSession = false

    /**
     * Set true when a reload is requested, and set false once the source handler has fetched the
     * new page.
     */
    var loading = AtomicBoolean(false)

    /**
     * Number of rows to request on a full reload: the non-divider items now shown, but never fewer
     * than the page size. With 30 shown it returns 50; with 120 shown it returns 120, so a reload
     * keeps everything the user had scrolled back to.
     */
    protected fun numberOfLoadedMessages(): Int {
        val numberOfMessagesOmittingTimeStamp = list.count { it.msgType != MessageListItemData.TYPE_DATE_DIVIDER }
        return if (numberOfMessagesOmittingTimeStamp >= DEFAULT_NUMBER_OF_MESSAGES) numberOfMessagesOmittingTimeStamp else DEFAULT_NUMBER_OF_MESSAGES
    }

    var articleExtractor: ArticleExtractor =
        ArticleExtractor(ARTICLE_EXTRACTOR_CACHE_SIZE, mContext.cacheDir.absolutePath)

    var accountId = ""
        set(value) {
            field = value
        }

    // region Observables

    protected val sourceOfChatRoomAddedMessages = imData.chatRoomRepo.onMessagesAddedObservable.toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(providerExecutor))
        .filter { list -> list.isNotEmpty() && isChatRoom && list[0].chatId == conversationId }
        .map { oldList -> roomDbListToUIList(oldList) }
        .map {list -> Pair(MESSAGES_ADDED_EVENT, list)}


    /**
     * Each database source hops to the provider thread and drops empty batches and batches for
     * another chat or conversation. It then converts rows to UI items and tags them with an event
     * code. Only the first row's id is compared, so a batch is taken or dropped as a whole.
     */
    protected val sourceOfChatRoomRemovedMessages = imData.chatRoomRepo.onMessagesRemovedObservable.toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(providerExecutor))
        .filter { list -> list.isNotEmpty() && isChatRoom && list[0].chatId == conversationId }
        .map { oldList -> roomDbListToUIList(oldList) }
        .map {list -> Pair(MESSAGES_REMOVED_EVENT, list)}


    protected val sourceOfChatRoomUpdatedMessages = imData.chatRoomRepo.onMessagesUpdatedObservable.toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(providerExecutor))
        .filter { list -> list.isNotEmpty() && isChatRoom && list[0].chatId == conversationId }
        .map { oldList -> roomDbListToUIList(oldList) }
        .map {list -> Pair(MESSAGES_UPDATED_EVENT, list)}


    /**
     * Read-state changes are tagged as updates, so an item already in the list is swapped for its
     * refreshed copy.
     */
    protected val sourceOfChatRoomReadMessages = imData.chatRoomRepo.onMessagesReadObservable.toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(providerExecutor))
        .filter { list -> list.isNotEmpty() && isChatRoom && list[0].chatId == conversationId }
        .map { oldList -> roomDbListToUIList(oldList) }
        .map {list -> Pair(MESSAGES_UPDATED_EVENT, list)}

    // conversation

    protected val sourceOfAddedMessages = imData.observableOnListMessagesAdded.toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(providerExecutor))
        .filter { list -> list.isNotEmpty() && !isChatRoom && list[0].conversationId == conversationId }
        .map { oldList -> dbListToUIList(oldList) }
        .map {list -> Pair(MESSAGES_ADDED_EVENT, list)}


    protected val sourceOfRemovedMessages = imData.observableOnListMessagesRemoved.toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(providerExecutor))
        .filter { list -> list.isNotEmpty() && !isChatRoom && list[0].conversationId == conversationId }
        .map { oldList -> dbListToUIList(oldList) }
        .map {list -> Pair(MESSAGES_REMOVED_EVENT, list)}


    protected val sourceOfUpdatedMessages = imData.observableOnListMessageUpdated.toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(providerExecutor))
        .filter { list -> list.isNotEmpty() && !isChatRoom && list[0].conversationId == conversationId }
        .map { oldList -> dbListToUIList(oldList) }
        .map {list -> Pair(MESSAGES_UPDATED_EVENT, list)}


    /**
     * Conversation read events also become updates. Conversation sources pass only while
     * isChatRoom is false, and chat-room sources only while it is true.
     */
    protected val sourceOfReadMessages = imData.observableOnMessagesRead.toFlowable(BackpressureStrategy.BUFFER)
        .observeOn(Schedulers.from(providerExecutor))
        .filter { list -> list.isNotEmpty() && !isChatRoom && list[0].conversationId == conversationId }
        .map { oldList -> dbListToUIList(oldList) }
        .map {list -> Pair(MESSAGES_UPDATED_EVENT, list)}


    /**
     * Carries both NEW_LIST_EVENT and CLEAN_LIST requests, each paired with an empty item list.
     */
    protected val sourceOfNewConversation = PublishProcessor.create<Pair<Int, List<MessageListItemData>>>()
    protected val sourceOfLoadedMoreMessages = PublishProcessor.create<Pair<Int, List<MessageListItemData>>>()
    /**
     * Selection changes push the list through here without passing through the event handler.
     */
    protected val sourceOfManuallyChangedList = PublishProcessor.create<ArrayList<MessageListItemData>>()

    /**
     * The last observeOn puts event handling on the provider thread, so events are applied one at
     * a time before each emission. Selection-only emissions are merged in after the map.
     * replay(1).autoConnect subscribes upstream on the first subscriber and gives each later
     * subscriber the most recent list.
     */
    open val source: Flowable<ArrayList<MessageListItemData>> = sourceOfNewConversation.mergeWith(
        sourceOfLoadedMoreMessages
    ).mergeWith(sourceOfAddedMessages)
        .mergeWith(sourceOfRemovedMessages)
        .mergeWith(sourceOfUpdatedMessages)
        .mergeWith(sourceOfReadMessages)
        .mergeWith(sourceOfChatRoomAddedMessages)
        .mergeWith(sourceOfChatRoomRemovedMessages)
        .mergeWith(sourceOfChatRoomUpdatedMessages)
        .mergeWith(sourceOfChatRoomReadMessages)
        .observeOn(Schedulers.from(providerExecutor))
        .map {
            Log.d(TAG, "Event: " + it.first)
            when (it.first) {
                // Full reload. The row count is read from the current list before it is cleared;
                // the fresh page then replaces the contents, and removedMessagesId starts again
                // from empty.
                NEW_LIST_EVENT -> {
                    val listFromDb = if (isChatRoom) {
                        getChatRoomMessagesForActiveChatRoom(
                            0,
                            numberOfLoadedMessages()
                        )
                    } else {
                        dbListToUIList(
                            imData.getNMessageWithOffsetForConversation(
                                conversationId,
                                numberOfLoadedMessages(),
                                0
                            )
                        )
                    }


                    // onListLoaded receives the number of rows fetched. That number still includes
                    // deleted and joined/left rows, which addMessagesToList will leave out.
                    loading.set(false)
                    callback.onListLoaded(listFromDb.size)

                    // Clearing and refilling under one lock keeps selection methods from running
                    // against a half-rebuilt list.
                    synchronized(this) {
                        removedMessagesId.clear()
                        list.clear()

                        addMessagesToList(listFromDb, list)
                    }
                }

                MESSAGES_ADDED_EVENT -> {
                    addMessagesToList(it.second, list)
                }

                MESSAGES_REMOVED_EVENT -> {
                    removeMessagesFromList(it.second, list)
                }

                MESSAGES_UPDATED_EVENT -> {
                    updateMessages(it.second, list)
                }

                // Loads the next older page, with an offset that skips every row already covered.
                // With 48 messages shown and 2 deleted ids seen, calculateOffset gives 50, and
                // rows 50 to 99 are fetched and sorted in with any new date dividers.
                MORE_MESSAGES_EVENT -> {
                    var listFromDb = if (isChatRoom) {
                        getChatRoomMessagesForActiveChatRoom(
                            calculateOffset(), DEFAULT_NUMBER_OF_MESSAGES
                        )
                    } else {
                        // This conversation query takes the count before the offset, the reverse
                        // of the chat-room helper.
                        dbListToUIList(
                            imData.getNMessageWithOffsetForConversation(
                                conversationId,
                                DEFAULT_NUMBER_OF_MESSAGES,
                                calculateOffset()
                            )
                        )
                    }
                    addMessagesToList(listFromDb, list)

                }

                CLEAN_LIST -> {
                    synchronized(this) {
                        list.clear()
                        removedMessagesId.clear()
                    }
                }

                else -> {
                    // Any other code is handled as an update.
                    Log.d(TAG, "Else event: " + it.first)
                    updateMessages(it.second, list)
                }

            }

            return@map list
        }.mergeWith(sourceOfManuallyChangedList).replay(1).autoConnect()

    /**
     * Subscribed as soon as the provider is built. When an update batch contains a conversation
     * whose id equals conversationId, the whole page is reloaded; this check ignores isChatRoom.
     */
    private val sourceOfListOfConversationsUpdated =
        imData.observableOnListConversationsUpdated
            .subscribeOn(Schedulers.computation())
            .subscribe(
                { conversationList ->
                    val conversationData =
                        conversationList.filter { conversation -> conversation.id == conversationId }
                            .firstOrNull()
                    if (conversationData != null) {
                        reloadConversationMessages()
                    }
                },
                {
                    Log.e(TAG, it.message)
                }
            )

    // endregion

    private fun cleanData() {
        Log.d(TAG, "CleanData")
        // The clear goes through the same processor as reloads, so it is applied in order with
        // them on the provider thread.
        sourceOfNewConversation.onNext(Pair(CLEAN_LIST, ArrayList()))

    }

    fun clean() {
        Log.d(TAG, "Clean")

        // With the id at -1 the database filters stop matching, and setVisibleMessages returns at
        // once.
        conversationId = -1
        accountId = ""
        // The selection is reset at once on the caller's thread, while the list itself is emptied
        // later on the provider thread.
        clearSelection()
        cleanData()
    }

    fun setImConversationData(
        id: Long,
        hardwiredSession: Boolean,
        isChatRoom: Boolean,
        newAccountId: String
    ) {
        Log.d(TAG, "Set Im Conversation: oldId: " + this.conversationId + ", new id: " + id)
        // Reloads only when the id or the chat-room flag changes. A call with the same id and type
        // but a different account or hardwiredSession leaves every field as it was.
        if (this.conversationId != id || isChatRoom != this.isChatRoom) {
            this.conversationId = id
            this.isChatRoom = isChatRoom
            this.accountId = newAccountId
            clearSelection()
            this.hardwiredSession = hardwiredSession
            reloadConversationMessages()
        }

    }

    /**
     * Marks loading and notifies the callback on the caller's thread, then queues the reload. The
     * handler clears loading after the page is fetched.
     */
    @SuppressLint("CheckResult")
    private fun reloadConversationMessages() {
        loading.set(true)
        callback.onListLoading()

        sourceOfNewConversation.onNext(Pair(NEW_LIST_EVENT, listOf()))
    }

    /**
     * Queues a request for the next older page. The offset is worked out when the provider thread
     * handles the request, not here.
     */
    @SuppressLint("CheckResult")
    fun loadMoreMessages() {
        sourceOfLoadedMoreMessages.onNext(Pair(MORE_MESSAGES_EVENT, listOf()))

    }

    /**
     * Returns -1 when no item has the id. Date dividers are looked up through this same id search.
     */
    protected fun getMessagePosition(messageList: List<MessageListItemData>, messageId: Long): Int {
        return messageList.indexOfFirst { it.id == messageId }
    }

    /**
     * Inserts the message at its sorted position unless an item with the same id already sits
     * there. The returned index comes from calculateMessagePosition, where -1 means the message
     * was appended at the end.
     */
    protected fun addMessageToTheList(
        messageList: MutableList<MessageListItemData>,
        message: MessageListItemData
    ): Pair<MessageListItemData, Int> {
        var result = calculateMessagePosition(messageList, message)

        if (!result.first) {
            if (result.second == -1) {
                messageList.add(message)
            } else {
                messageList.add(result.second, message)
            }
        }

        return Pair(message, result.second)
    }

    /**
     * Merges a page or batch into outputList and returns only the messages it newly inserted.
     * Deleted rows are recorded for paging and dropped, and joined/left local messages are dropped
     * too. Ids already present are skipped, so a repeated batch adds nothing.
     */
    @Synchronized
    protected open fun addMessagesToList(
        inputList: List<MessageListItemData>,
        outputList: MutableList<MessageListItemData>
    ): ArrayList<MessageListItemData> {
        val days: MutableSet<Long> = HashSet()
        val result = ArrayList<MessageListItemData>()

        removedMessagesId.addAll(
            inputList.asSequence()
                .filter { it.deleted }
                .map { it.id }
                .toList()
        )

        val filteredList = inputList.filter { !it.deleted && !isJoinedLeavedLocalMessage(it)}

        for (m in filteredList) {
            val mess: MessageListItemData? = outputList.firstOrNull { it.id == m.id }
            if (mess == null) {
                addMessageToTheList(outputList, m)
                result.add(m)
                days.add(ImpsUtils.getLocalMidnightTime(m.time))
            }
        }

        // Adds one divider per local day that gained a message, but only when no item has an id
        // equal to that day's midnight time. Each divider is sorted into place like a message.
        days.filter { day ->  getMessagePosition(outputList, day) == -1 }
            .map {day -> MessageListItemData.buildDateDivider(day, mContext)}
            .forEach {divider -> addMessageToTheList(outputList, divider)}

        return result
    }

    /**
     * Date dividers are not removed here, even when their day is left with no messages.
     */
    @Synchronized
    private fun removeMessagesFromList(
        inputList: List<MessageListItemData>,
        outputList: MutableList<MessageListItemData>
    ) {

        inputList.forEach {m ->
            val position = getMessagePosition(outputList, m.id)
            if (position > 0) {
                outputList.removeAt(position)
            }

            // A removed message also leaves the selection, and the new count is published so the
            // count stays in step with the list.
            if (selectedIms.contains(m.id)) {
                selectedIms.remove(m.id)
                mSelectedMessageCountObservable.onNext(selectedIms.size)
            }

        }
    }

    /**
     * Replaces items in place and ignores updates for ids not in the list, so an update never adds
     * a message. The previous item is kept as oldMessage and its selected flag is carried over, so
     * selection survives the refresh.
     */
    @Synchronized
    fun updateMessages(
        inputList: List<MessageListItemData>,
        outputList: MutableList<MessageListItemData>
    ) {
        inputList
            .map { message -> Pair(message, getMessagePosition(outputList, message.id)) }
            .filter { (_, position) -> position > 0 }
            .forEach { (newValue, position) ->
                newValue.oldMessage = outputList.removeAt(position)
                newValue.oldMessage?.let {
                    newValue.selected = it.selected
                }

                outputList.add(position, newValue)
            }
    }

    protected fun dbListToUIList(messages: List<InstantMessageData>): List<MessageListItemData> {
        return messages.map {MessageListItemData(it, mContext)}
    }

    protected fun roomDbListToUIList(messages: List<Message>): List<MessageListItemData> {
        return messages.map {MessageListItemData(it, mContext)}
    }

    /**
     * The repository call takes the offset before the count.
     */
    protected open fun getChatRoomMessagesForActiveChatRoom(
        offset: Int,
        nMessages: Int
    ): List<MessageListItemData> {
        return roomDbListToUIList(imData.chatRoomRepo.getNMessageWithOffsetForChat(conversationId, offset, nMessages))
    }

    /**
     * Binary search in the order given by MessageListItemData's compareTo. It returns true with
     * the index when an equal-comparing item has the same id. Otherwise it returns false with an
     * insertion index: 0 for an empty list, -1 when the message sorts after the last item. For
     * items ordered 10, 20, 30 and a message at 25, m=1 moves i to 2, m=2 moves j to 1, and j+1 =
     * 2 is returned, so the message goes before 30. An equal-comparing item with another id gives
     * (false, m), which inserts the new message before it.
     */
    private fun calculateMessagePosition(
        messageList: List<MessageListItemData>,
        message: MessageListItemData
    ): Pair<Boolean, Int> {
        if (messageList.isEmpty()) {
            return Pair(false, 0)
        } else if (message > messageList[messageList.size - 1]) {
            return Pair(false, -1)
        } else {
            var i = 0
            var j = messageList.size - 1
            while (i <= j) {
                val m = (i + j).floorDiv(2)
                when (message.compareTo(messageList[m])) {
                    in 1..Int.MAX_VALUE -> i = m + 1

                    in Int.MIN_VALUE..-1 -> j = m - 1

                    else -> return Pair(messageList[m].id == message.id, m)
                }
            }
            return Pair(false, j + 1)
        }
    }

    /**
     * Flips the flag on the loaded item and mirrors the change in selectedIms. An id not in list
     * is ignored, and nothing is emitted for it.
     */
    @Synchronized
    fun toggleSelection(id: Long) {
        val message = list.firstOrNull { it.id == id }


        if (message != null) {
            message.selected = !message.selected
            if (message.selected) {
                selectedIms.add(id)
            } else {
                selectedIms.remove(id)
            }
            mSelectedMessageCountObservable.onNext(selectedIms.size)

            sourceOfManuallyChangedList.onNext(list)
        }
    }

    /**
     * Selects each given id that is loaded and skips the rest, then publishes the list and the
     * count once for the whole batch.
     */
    @Synchronized
    fun setSelectedIms(ids: LongArray) {
        ids.forEach { messageId ->
            list.firstOrNull { it.id == messageId }?.let { messageListItemData ->
                messageListItemData.selected = true
                selectedIms.add(messageListItemData.id)
            }
        }
        sourceOfManuallyChangedList.onNext(list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    /**
     * Reads the flag on the loaded item, so an id not in list counts as unselected.
     */
    fun isSelected(id: Long): Boolean {
        val message = list.firstOrNull { it.id == id }
        return message != null && message.selected
    }

    /**
     * Unflags every item, empties the id set, and publishes both the list and the zero count.
     */
    @Synchronized
    fun clearSelection() {
        list.forEach { it.selected = false }
        selectedIms.clear()

        sourceOfManuallyChangedList.onNext(list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    fun getSelectedMessagesCount(): Int {
        return selectedIms.size
    }

    fun getSelectedMessageCountObservable(): Observable<Int> {
        return mSelectedMessageCountObservable
    }

    /**
     * Runs on the provider thread, so the positions are checked against the list as the event
     * handler last left it. Positions are indices into list, dividers included. If the last
     * visible position reaches the end, the whole conversation or chat room is marked read in one
     * call; for example, size 60 and last position 59 take that path. Otherwise each visible item
     * that is unread, or is an unread file transfer, is fetched from storage, set to read and
     * saved in one batch.
     */
    @SuppressLint("CheckResult")
    fun setVisibleMessages(firstVisibleItemPosition: Int, lastVisibleItemPosition: Int) {
        providerExecutor.execute {
            val size = list.size

            if (size > 0 && conversationId != -1L) {
                if (lastVisibleItemPosition >= size - 1) {
                    if (isChatRoom) {
                        imData.chatRoomRepo.markReadChatRoom(conversationId)
                    } else {
                        imData.markMessagesRead(conversationId)
                    }
                } else {
                    // A negative position, or one past the end, ends the call without marking
                    // anything.
                    if (firstVisibleItemPosition < 0 || lastVisibleItemPosition < 0 || list.size <= firstVisibleItemPosition || list.size <= lastVisibleItemPosition) {
                        return@execute
                    }

                    if (isChatRoom) {
                        val readList = ArrayList<Message>()
                        for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
                            if(!list[i].isRead || isFileTransferUnread(list[i])) {
                                // blockingGet waits for the repository on the provider thread. An
                                // empty result is skipped.
                                imData.chatRoomRepo.getMessageById(list[i].id).blockingGet()?.apply {
                                    readState = MessageReadState.READ
                                    readList.add(this)
                                }
                            }
                        }
                        if (readList.isNotEmpty()) {
                            imData.chatRoomRepo.markRead(readList)
                        }
                    } else {
                        val listToMarkRead = ArrayList<InstantMessageData>()
                        for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
                            if (!list[i].isRead || isFileTransferUnread(list[i])) {
                                // Rows not found in storage are skipped.
                                val unreadDb = imData.getMessageById(list[i].id)
                                unreadDb?.let {
                                    it.markRead()
                                    listToMarkRead.add(it)
                                }
                            }
                        }

                        if (listToMarkRead.isNotEmpty()) {
                            imData.markMessagesRead(listToMarkRead)
                        }
                    }
                }
            }
        }
    }

    /**
     * Non-divider items shown plus deleted ids seen, which is how many database rows the earlier
     * pages covered.
     */
    private fun calculateOffset(): Int {

        return list.count { it.msgType != MessageListItemData.TYPE_DATE_DIVIDER } + removedMessagesId.size
    }

    /**
     * Looks up the stored row and calls the chat API on the provider thread, so the storage access
     * stays off the caller's thread.
     */
    @SuppressLint("CheckResult")
    fun accept(messageListItemData: MessageListItemData) {
        providerExecutor.execute {
            val message = imData.getMessageById(messageListItemData.id)
            chatApi.acceptMessage(message)
        }
    }

    @SuppressLint("CheckResult")
    fun reject(messageListItemData: MessageListItemData) {
        providerExecutor.execute {
            val message = imData.getMessageById(messageListItemData.id)
            chatApi.rejectMessage(message)
        }
    }

    /**
     * If the row is not found, the chat API is not called.
     */
    fun retry(messageListItemData: MessageListItemData) {
        providerExecutor.execute {
            val message = imData.getMessageById(messageListItemData.id)
            message?.let { chatApi.retryTransfer(it) }
        }
    }

    fun isEmpty(): Boolean = list.isEmpty()

    /**
     * The status must equal both flags OR-ed together for the call to be skipped; if any other bit
     * is set, the call goes ahead.
     */
    @SuppressLint("CheckResult")
    fun incomingFileIsNotImage(messageListItemData: MessageListItemData) {
        // No call is made when the status already marks a received file that is not an image.
        if (messageListItemData.status != (InstantMessageData.TRANSFER_INCOMING or InstantMessageData.TRANSFER_DONE)) {
            providerExecutor.execute {
                val message = imData.getMessageById(messageListItemData.id)
                chatApi.incomingFileIsNotImage(message)
            }
        }
    }

    /**
     * As for the non-image case, only an exact match of the combined flags skips the call.
     */
    @SuppressLint("CheckResult")
    fun incomingFileIsImage(messageListItemData: MessageListItemData) {
        // No call is made when the status already marks a received image.
        if (messageListItemData.status != (InstantMessageData.TRANSFER_INCOMING or InstantMessageData.TRANSFER_DONE_IMAGE)) {
            providerExecutor.execute {
                val message = imData.getMessageById(messageListItemData.id)
                chatApi.incomingFileIsImage(message)
            }
        }
    }

    /**
     * Looks up the selected ids in the conversation store on the caller's thread and returns as
     * soon as it finds a file transfer.
     */
    fun hasTransferMessagesInSelection(): Boolean {
        getSelectedMessages().forEach {
            if (isTransfer(it)) {
                return true
            }
        }
        return false
    }

    /**
     * Conversation messages are removed synchronously on the caller's thread. Chat-room messages
     * are looked up and deleted on the io scheduler, and failures are only logged.
     */
    fun deleteSelectedMessages() {
        if (!isChatRoom) {
            imData.removeBulkMessages(getSelectedMessages())
        } else {
            Observable.fromCallable { getSelectedChatRoomMessages() }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                    { list ->
                        imData.chatRoomRepo.deleteMessages(list)
                    },
                    {
                        Log.e(TAG, it.message)
                    })
        }
    }

    /**
     * Resolves the selected ids through the conversation store, dropping ids that have no stored
     * row.
     */
    private fun getSelectedMessages(): List<InstantMessageData> {
        val result = ArrayList<InstantMessageData>()
        selectedIms.forEach { messageId ->
            val message = imData.getMessageById(messageId)
            if (message != null) {
                result.add(message)
            }
        }

        return result
    }

    fun getSelectedFileTransferMessages(): List<InstantMessageData> {
        return getSelectedMessages().filter { isTransfer(it) }
    }

    private fun getSelectedNonFileTransferMessages(): List<InstantMessageData> {
        return getSelectedMessages().filter { !isTransfer(it) }
    }

    /**
     * blockingGet makes the caller wait for each lookup. Ids with no row are skipped.
     */
    private fun getSelectedChatRoomMessages(): List<Message> {
        val result = ArrayList<Message>()

        selectedIms.forEach {messageId ->
            imData.chatRoomRepo.getMessageById(messageId).blockingGet()?.let {
                result.add(it)
            }
        }

        return result
    }

    /**
     * Joins the selected texts with the platform line separator, oldest first. Chat-room messages
     * contribute their bodies. For conversations, file transfers are left out and the message text
     * is used.
     */
    fun getSelectedMessagesAsString(): String {
        return if (isChatRoom) getSelectedChatRoomMessages().sortedBy { it.creationTime }
            .asSequence()
            .map{it.body}
            .joinToString(System.lineSeparator())
        else getSelectedNonFileTransferMessages().sortedBy { it.time }
            .asSequence()
            .map { it.message }
            .joinToString(System.lineSeparator())
    }

    /**
     * NEW_LIST_EVENT is public, unlike the other codes, and must stay distinct from them because
     * they all share the when in source.
     */
    companion object {
        const val NEW_LIST_EVENT = 0
        const val TAG = "InstantMessageDataProvider"
    }
}
