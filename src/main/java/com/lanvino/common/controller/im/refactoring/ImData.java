/*
 * Stores one owner's conversations and messages in a Room database named after the owner, with a
 * per-owner preferences file for the conversion flags. Each write goes to the DAO first and is
 * then announced in two ways: on RxJava subjects held by the instance, and to the static observer
 * list, which outlives instances so screens keep listening across owner changes. addMessages is
 * the central write path: single adds and keyed adds all reach it, and it moves conversation
 * modification times on and refreshes the unread counter. Reads are thin DAO queries, some
 * filtered by conversation type into the SMS kinds and all others.
 */
package com.lanvino.common.controller.im.refactoring;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.buddy.repository.BuddyRepository;
import com.lanvino.common.controller.im.IImRemoteStorage;
import com.lanvino.common.controller.im.refactoring.db.ImDao;
import com.lanvino.common.controller.im.refactoring.db.ImDb;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepoImpl;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The current owner's conversations and instant messages, in the owner's own database, with the
 * owner's chat rooms handed on to ChatRoomRepoImpl. One instance at a time: getInstance makes a new
 * one when the owner changes, and the attached observers hear it.
 */
public class ImData implements IImData {
    /**
     * The two SMS conversation types; queries use the list to include SMS conversations or to
     * leave them out.
     */
    private static final List<Integer> SMS_TYPES = Arrays.asList(ImConversationData.TYPE_SMS, ImConversationData.TYPE_SMS_API);
    /**
     * Static so that attached observers survive getInstance replacing the instance for another
     * owner; copy-on-write for iteration during attach and detach.
     */
    private static final List<ImDataObserverAdapter> sObservers = new CopyOnWriteArrayList<>();
    private static ImData sInstance;

    private final Context mContext;
    private final String mOwner;
    private final ImDb mDb;
    private final ImDao mDao;
    private final SharedPreferences mPrefs;
    private final BuddyRepository mBuddyRepository = new BuddyRepository();
    /**
     * Kept only in memory, so the counts are lost when the instance is replaced.
     */
    private final Map<Long, Integer> mRemoteSyncUnreadCounts = new ConcurrentHashMap<>();
    private final Set<String> mSyncableAccounts = Collections.synchronizedSet(new HashSet<>());
    /**
     * Made on first use by getChatRoomRepo; destroyInstance destroys it only if it was made.
     */
    private ChatRoomRepo mChatRoomRepo;
    private IImRemoteStorage mRemoteStorage;

    /**
     * Publish subjects replay nothing: a subscriber sees only events emitted after it subscribed.
     * They belong to this instance, so subscribers of a replaced instance hear nothing more.
     */
    private final Subject<List<InstantMessageData>> mMessagesRead = PublishSubject.create();
    private final Subject<Integer> mMessagesMarkedRead = PublishSubject.create();
    private final Subject<ImConversationData> mConversationAdded = PublishSubject.create();
    private final Subject<HashMap<Long, ImConversationData>> mBulkConversationsAdded = PublishSubject.create();
    private final Subject<ArrayList<ImConversationData>> mListConversationsAdded = PublishSubject.create();
    private final Subject<ImConversationData> mConversationUpdated = PublishSubject.create();
    private final Subject<List<ImConversationData>> mListConversationsUpdated = PublishSubject.create();
    private final Subject<ImConversationData> mConversationRemoved = PublishSubject.create();
    private final Subject<List<InstantMessageData>> mListMessagesAdded = PublishSubject.create();
    private final Subject<List<InstantMessageData>> mListMessagesUpdated = PublishSubject.create();
    private final Subject<List<InstantMessageData>> mListMessagesRemoved = PublishSubject.create();
    private final Subject<InstantMessageData> mMessageAdded = PublishSubject.create();
    private final Subject<HashMap<Long, InstantMessageData>> mBulkMessagesAdded = PublishSubject.create();
    private final Subject<InstantMessageData> mMessageRemoved = PublishSubject.create();
    /**
     * Carries whatever was written (a conversation, a list of either kind), so it works only as a
     * signal that something changed.
     */
    private final Subject<Object> mDataChanged = PublishSubject.create();
    /**
     * Gets the full unread list each time getUnreadMessagesRx succeeds, not a count.
     */
    private final Subject<List<InstantMessageData>> mCounterChanged = PublishSubject.create();
    private final Subject<Long> mMessageUpdated = PublishSubject.create();

    private ImData(Context context, String owner) {
        mContext = context.getApplicationContext();
        mOwner = owner;
        // The app's own calls (the notifications among them) read counts on the main thread.
        mDb = Room.databaseBuilder(mContext, ImDb.class, "imdata" + owner).allowMainThreadQueries().build();
        // The database file is "imdata" followed by the owner, so each owner has a database of
        // their own.
        mDao = mDb.getImDao();
        // The conversion flags are also kept per owner, in "imdata_" followed by the owner.
        mPrefs = mContext.getSharedPreferences("imdata_" + owner, Context.MODE_PRIVATE);
    }

    /**
     * The owner's instance; a call for another owner closes the current one and tells the observers.
     * A new application (as each test run makes) gets a new one.
     */
    public static synchronized ImData getInstance(Context context, String owner, Settings settings) {
        // Reused only when both the owner and the application context, compared by identity,
        // match.
        if (sInstance != null && sInstance.mOwner.equals(owner) && sInstance.mContext == context.getApplicationContext()) {
            return sInstance;
        }
        // Example: a new application gives a null reference and empty observers, so ownerChanged
        // below is false and no owner-change notice is sent.
        if (sInstance != null && sInstance.mContext != context.getApplicationContext()) {
            // A new application (each test makes one) leaves the old one's databases to it: closing
            // them here would wait on that application's own database work. Its screens' observers
            // stay with it.
            sInstance = null;
            sObservers.clear();
        }
        // Computed before destroyInstance clears the reference. An owner change in the same
        // application closes the old database and tells the observers only once the new instance
        // exists, so they can already query it.
        boolean ownerChanged = sInstance != null && !sInstance.mOwner.equals(owner);
        destroyInstance();
        sInstance = new ImData(context, owner);
        if (ownerChanged) {
            for (ImDataObserverAdapter observer : sObservers) {
                observer.onOwnerIsChanged();
            }
        }
        return sInstance;
    }

    public static synchronized void destroyInstance() {
        if (sInstance != null) {
            if (sInstance.mChatRoomRepo != null) {
                // The chat-room repository is destroyed before the database is closed.
                sInstance.mChatRoomRepo.destroy();
            }
            sInstance.mDb.close();
            sInstance = null;
        }
    }

    public static void attachObserver(ImDataObserverAdapter observer) {
        // A repeated attach is ignored, so each observer hears every event once.
        if (!sObservers.contains(observer)) {
            sObservers.add(observer);
        }
    }

    public static void detachObserver(ImDataObserverAdapter observer) {
        sObservers.remove(observer);
    }

    @Override
    public void onComposing(long convId, boolean isComposing) {
        // Only the static observers hear typing; no subject carries it.
        for (ImDataObserverAdapter observer : sObservers) {
            observer.onComposingEvent(convId, isComposing);
        }
    }

    @Override
    public List<InstantMessageData> getNMessageWithOffsetForConversation(long convId, int limit, int offset) {
        // Limit and offset go straight to the DAO page query, which sets the order.
        return mDao.getMessagesPage(convId, limit, offset);
    }

    @Override
    public List<ImConversationData> getAllConversations() {
        return mDao.getAllConversations();
    }

    @Override
    public List<ImConversationData> getAllSmsConversationsByModTime() {
        return mDao.getConversationsOfTypesByModTime(SMS_TYPES);
    }

    @Override
    public List<ImConversationData> getAllImConversationsByModTime(int limit) {
        return mDao.getConversationsNotOfTypesByModTime(SMS_TYPES, limit);
    }

    @Override
    public List<ImConversationData> getAllImConversationsByModTime() {
        return getAllImConversationsByModTime(-1);
    }

    @Override
    public List<ImConversationData> getAllConversationsByModTime() {
        return mDao.getConversationsByModTime();
    }

    /**
     * The group chats of the local account "user@domain".
     */
    @Override
    public List<ImConversationData> getAllGroupChatConversations(String username) {
        List<ImConversationData> result = new ArrayList<>();
        // Filtering is in memory: each group chat's participants are parsed to their account and
        // compared with username by exact equality, keeping the modification-time order of the
        // query.
        for (ImConversationData conv : mDao.getConversationsOfTypesByModTime(Collections.singletonList(ImConversationData.TYPE_GROUP_CHAT))) {
            if (BuddyKeyUtils.getAccountFromNewBuddyKey(conv.getParticipants()).equals(username)) {
                result.add(conv);
            }
        }
        return result;
    }

    @Override
    public List<InstantMessageData> getLastNMessageForConversation(long id, int count) {
        return mDao.getMessagesPage(id, count, 0);
    }

    @Override
    public List<InstantMessageData> getAllMessagesForConversation(long convId) {
        return mDao.getMessagesForConversation(convId);
    }

    @Override
    public List<InstantMessageData> getUnfinishedFileTransfers() {
        List<Integer> statuses = new ArrayList<>();
        // Builds four exact statuses (incoming or outgoing, each waiting or in progress); a status
        // with any other bit set is not returned.
        for (int direction : new int[]{InstantMessageData.TRANSFER_INCOMING, InstantMessageData.TRANSFER_OUTGOING}) {
            statuses.add(direction | InstantMessageData.TRANSFER_WAITING);
            statuses.add(direction | InstantMessageData.TRANSFER_IN_PROGRESS);
        }
        return mDao.getMessagesWithStatus(statuses);
    }

    /**
     * @param participantKeys the conversation's serialized participant keys
     */
    @Override
    public ImConversationData getConversationByParticipants(String participantKeys) {
        return mDao.getConversationByParticipants(participantKeys);
    }

    @Override
    public void addConversation(@NonNull ImConversationData conv) {
        // The inserted id is written back before any notice, so every listener sees the
        // conversation with its id.
        conv.setId(mDao.insertConversation(conv));
        mConversationAdded.onNext(conv);
        for (ImDataObserverAdapter observer : sObservers) {
            observer.onConversationAdded(conv);
        }
        mDataChanged.onNext(conv);
    }

    @Override
    public void addConversations(@NonNull List<ImConversationData> convs) {
        // Relies on the DAO returning ids in input order; index i pairs each id with its
        // conversation.
        List<Long> ids = mDao.insertConversations(convs);
        HashMap<Long, ImConversationData> byId = new HashMap<>();
        for (int i = 0; i < convs.size(); i++) {
            convs.get(i).setId(ids.get(i));
            byId.put(ids.get(i), convs.get(i));
        }
        mBulkConversationsAdded.onNext(byId);
        // A copy is emitted, so later changes to the caller's list do not reach subscribers.
        mListConversationsAdded.onNext(new ArrayList<>(convs));
        for (ImConversationData conv : convs) {
            for (ImDataObserverAdapter observer : sObservers) {
                observer.onConversationAdded(conv);
            }
        }
        // One data-changed event carries the whole list after every conversation has been
        // announced.
        mDataChanged.onNext(convs);
    }

    @Override
    public void updateConversation(@NonNull ImConversationData conv) {
        mDao.updateConversation(conv);
        conversationsUpdated(conv);
    }

    /**
     * Shared by updateConversation and addMessages, so both emit the same three notices plus
     * data-changed.
     */
    private void conversationsUpdated(ImConversationData conv) {
        mConversationUpdated.onNext(conv);
        mListConversationsUpdated.onNext(Collections.singletonList(conv));
        for (ImDataObserverAdapter observer : sObservers) {
            observer.onConversationUpdated(conv.getId());
        }
        mDataChanged.onNext(conv);
    }

    @Override
    public void removeConversation(@NonNull ImConversationData conv) {
        // Messages are deleted before their conversation, so none are left pointing at a removed
        // id.
        mDao.deleteMessagesForConversation(conv.getId());
        mDao.deleteConversation(conv);
        mConversationRemoved.onNext(conv);
        for (ImDataObserverAdapter observer : sObservers) {
            observer.onConversationRemoved(conv);
        }
        mDataChanged.onNext(conv);
    }

    @Override
    public List<InstantMessageData> getUnreadMessages() {
        return mDao.getUnreadMessages();
    }

    @Override
    public List<InstantMessageData> getUnreadMessagesForConversation(long id) {
        return mDao.getUnreadMessagesForConversation(id);
    }

    @Override
    public List<InstantMessageData> getUnreadIMs() {
        // IM types here are XMPP, SIP, group chat and collab; the SMS kinds are counted by
        // getUnreadSMSs.
        return mDao.getUnreadMessagesOfTypes(Arrays.asList(ImConversationData.TYPE_XMPP, ImConversationData.TYPE_SIP,
                ImConversationData.TYPE_GROUP_CHAT, ImConversationData.TYPE_COLLAB));
    }

    @Override
    public List<InstantMessageData> getUnreadSMSs() {
        return mDao.getUnreadMessagesOfTypes(SMS_TYPES);
    }

    @Override
    public Single<List<InstantMessageData>> getUnreadNotSwipedMessagesRx() {
        // fromCallable defers the query until subscription and runs it on the subscriber's thread.
        return Single.fromCallable(mDao::getUnreadNotSwipedMessages);
    }

    @Override
    public Single<List<InstantMessageData>> getUnreadMessagesRx() {
        // Every successful subscription also pushes the list onto the counter stream; addMessages
        // relies on this with a bare subscribe.
        return Single.fromCallable(this::getUnreadMessages).doOnSuccess(mCounterChanged::onNext);
    }

    @Override
    public int getNumberOfUnreadMessagesForConversation(long convId) {
        // Counts load the full unread list and take its size.
        return getUnreadMessagesForConversation(convId).size();
    }

    @Override
    public int getNumberOfUnreadMessages() {
        return getUnreadMessages().size();
    }

    @Override
    public int getNumberOfUnreadIMs() {
        return getUnreadIMs().size();
    }

    @Override
    public int getNumberOfUnreadSMSs() {
        return getUnreadSMSs().size();
    }

    @Override
    public int getNumberOfUnreadCollabMessages() {
        return mDao.getUnreadMessagesOfTypes(Collections.singletonList(ImConversationData.TYPE_COLLAB)).size();
    }

    @Override
    public void addMessage(@NonNull InstantMessageData pMessage) {
        addMessages(Collections.singletonList(pMessage));
        // Emitted only after every notice from addMessages; the keyed single add below never emits
        // on this subject.
        mMessageAdded.onNext(pMessage);
    }

    /**
     * Adds the message under the external key, unless a message with that key is already stored.
     */
    @Override
    public void addMessage(@NonNull InstantMessageData message, String key) {
        addMessages(Collections.singletonList(message), key);
    }

    @Override
    public void updateMessage(@NonNull InstantMessageData message) {
        // Goes through the list path, so listeners get both the list event and one id event per
        // message.
        updateMessages(Collections.singletonList(message));
    }

    @Override
    public void updateMessages(@NonNull List<InstantMessageData> messages) {
        mDao.updateMessages(messages);
        mListMessagesUpdated.onNext(messages);
        for (InstantMessageData message : messages) {
            mMessageUpdated.onNext(message.getId());
        }
        mDataChanged.onNext(messages);
    }

    /**
     * Stores the messages, moves their conversations' modification time on, and, when one of them
     * is unread, emits the unread messages on the counter stream.
     */
    @Override
    public void addMessages(@NonNull List<InstantMessageData> messages) {
        // An empty list stores nothing and emits nothing, not even data-changed.
        if (messages.isEmpty()) {
            return;
        }
        List<Long> ids = mDao.insertMessages(messages);
        HashMap<Long, InstantMessageData> byId = new HashMap<>();
        boolean unread = false;
        for (int i = 0; i < messages.size(); i++) {
            InstantMessageData message = messages.get(i);
            // The DAO's ids are paired by index, as in addConversations.
            message.setId(ids.get(i));
            byId.put(ids.get(i), message);
            unread |= !message.isRead();
            // Each message's time is written to its conversation in list order, so within one call
            // the last message for a conversation is written last.
            mDao.updateModTime(message.getConversationId(), message.getTime());
        }
        // The bulk map is emitted only for two or more messages; the list event is emitted for any
        // non-empty list.
        if (messages.size() > 1) {
            mBulkMessagesAdded.onNext(byId);
        }
        mListMessagesAdded.onNext(messages);
        Set<Long> conversationIds = new HashSet<>();
        for (InstantMessageData message : messages) {
            // The set's add returns false for a conversation already seen. Example: three
            // messages, two in conversation 5 and one in 7, announce 5 and 7 once each.
            ImConversationData conv = conversationIds.add(message.getConversationId()) ? getConversationById(message.getConversationId()) : null;
            if (conv != null) {
                conversationsUpdated(conv);
            }
        }
        mDataChanged.onNext(messages);
        if (unread) {
            // At most one counter refresh per call, however many messages are unread. With no
            // scheduler given, the query and the emission run on this thread before addMessages
            // returns.
            getUnreadMessagesRx().subscribe();
        }
    }

    @Override
    public void addMessages(@NonNull List<InstantMessageData> messages, String key) {
        // One key covers the whole call: if a message with it is stored already, nothing is added
        // and nothing is emitted; otherwise every message gets the same external id.
        if (mDao.getMessageByExternalId(key) == null) {
            for (InstantMessageData message : messages) {
                message.setExternalId(key);
            }
            addMessages(messages);
        }
    }

    @Override
    public void removeMessage(@NonNull InstantMessageData pMessage) {
        removeBulkMessages(Collections.singletonList(pMessage));
        // The single-removed event follows the list-removed and data-changed events.
        mMessageRemoved.onNext(pMessage);
    }

    @Override
    public void removeBulkMessages(@NonNull List<InstantMessageData> msgs) {
        // Removal touches no conversation: there is no modification-time change and no
        // conversation-updated event.
        mDao.deleteMessages(msgs);
        mListMessagesRemoved.onNext(msgs);
        mDataChanged.onNext(msgs);
    }

    /**
     * The newest message that is not a local notice.
     */
    @Override
    public InstantMessageData getLastMessageForConversation(long id) {
        return mDao.getLastMessage(id, InstantMessageData.STATUS_LOCAL);
    }

    @Override
    public InstantMessageData getLastItemForConversation(long id) {
        // A one-item page at offset 0, so local notices are included, unlike
        // getLastMessageForConversation; null when the conversation has no messages.
        List<InstantMessageData> last = mDao.getMessagesPage(id, 1, 0);
        return last.isEmpty() ? null : last.get(0);
    }

    @Override
    public InstantMessageData getMessageById(long aMessageId) {
        return mDao.getMessageById(aMessageId);
    }

    @Override
    public ImConversationData getConversationById(long id) {
        return mDao.getConversationById(id);
    }

    @Override
    public ImConversationData getConversationByRemoteKeyAndType(String remoteKey, int type) {
        return mDao.getConversationByRemoteKeyAndType(remoteKey, type);
    }

    @Override
    public void markMessagesRead(long id) {
        // Loads the conversation's unread messages and marks them through the list overload.
        markMessagesRead(getUnreadMessagesForConversation(id));
    }

    @Override
    public void markMessagesRead(@NonNull List<InstantMessageData> messages) {
        // An empty list makes no database call and emits no events.
        if (messages.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (InstantMessageData message : messages) {
            // The caller's objects are flagged read too, so they match the database.
            message.setRead(true);
            ids.add(message.getId());
        }
        mDao.markRead(ids);
        mMessagesRead.onNext(messages);
        // Emits the number of messages passed in, even if some were read already.
        mMessagesMarkedRead.onNext(messages.size());
        mDataChanged.onNext(messages);
    }

    @Override
    public void markMessagesRead(ImConversationData conv) {
        // The conversation must not be null.
        markMessagesRead(conv.getId());
    }

    @Override
    public BuddyRepository getBuddyRepository() {
        return mBuddyRepository;
    }

    @NonNull
    @Override
    public Observable<List<InstantMessageData>> getObservableOnMessagesRead() {
        return mMessagesRead;
    }

    /**
     * Emits how many messages were marked read.
     */
    @NonNull
    @Override
    public Observable<Integer> getObservableOnMessagesMarkedRead() {
        return mMessagesMarkedRead;
    }

    @NonNull
    @Override
    public Observable<ImConversationData> getObservableOnConversationAdded() {
        return mConversationAdded;
    }

    @Override
    public Observable<HashMap<Long, ImConversationData>> getObservableOnBulkConversationsAdded() {
        return mBulkConversationsAdded;
    }

    @Override
    public Observable<ArrayList<ImConversationData>> getObservableOnListConversationsAdded() {
        return mListConversationsAdded;
    }

    @NonNull
    @Override
    public Observable<ImConversationData> getObservableOnConversationUpdated() {
        return mConversationUpdated;
    }

    @NonNull
    @Override
    public Observable<List<ImConversationData>> getObservableOnListConversationsUpdated() {
        return mListConversationsUpdated;
    }

    @NonNull
    @Override
    public Observable<ImConversationData> getObservableOnConversationRemove() {
        return mConversationRemoved;
    }

    @NonNull
    @Override
    public Observable<List<InstantMessageData>> getObservableOnListMessagesAdded() {
        return mListMessagesAdded;
    }

    @NonNull
    @Override
    public Observable<List<InstantMessageData>> getObservableOnListMessageUpdated() {
        return mListMessagesUpdated;
    }

    @NonNull
    @Override
    public Observable<List<InstantMessageData>> getObservableOnListMessagesRemoved() {
        return mListMessagesRemoved;
    }

    @NonNull
    @Override
    public Observable<InstantMessageData> getObservableOnMessageAdded() {
        return mMessageAdded;
    }

    @Override
    public Observable<HashMap<Long, InstantMessageData>> getObservableOnBulkMessagesAdded() {
        return mBulkMessagesAdded;
    }

    @NonNull
    @Override
    public Observable<InstantMessageData> getObservableOnMessageRemoved() {
        return mMessageRemoved;
    }

    @NonNull
    @Override
    public Observable<Object> getObservableOnDataChanged() {
        return mDataChanged;
    }

    @NonNull
    @Override
    public Observable<List<InstantMessageData>> getObservableOnCounterChanged() {
        return mCounterChanged;
    }

    /**
     * Starts the conversion over: both kinds count as not converted until marked.
     */
    @Override
    public void setupConvert() {
        // apply writes in the background; the getters below read the new values at once from
        // memory.
        mPrefs.edit().putBoolean("messagesConverted", false).putBoolean("conversationsConverted", false).apply();
    }

    @Override
    public void messagesConverted() {
        mPrefs.edit().putBoolean("messagesConverted", true).apply();
    }

    @Override
    public boolean areMessagesConverted() {
        return mPrefs.getBoolean("messagesConverted", false);
    }

    @Override
    public void conversationsConverted() {
        mPrefs.edit().putBoolean("conversationsConverted", true).apply();
    }

    @Override
    public boolean areConversationsConverted() {
        return mPrefs.getBoolean("conversationsConverted", false);
    }

    /**
     * The message's index among the conversation's messages, oldest first; -1 when not there.
     */
    @Override
    public int getMessagePositionForConversation(long convId, InstantMessageData message) {
        // Loads the conversation's whole history and compares ids, so the cost grows with the
        // conversation's length.
        List<InstantMessageData> messages = getAllMessagesForConversation(convId);
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == message.getId()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Integer getRemoteSyncUnreadMessagesCount(long pAccountId) {
        // Null for an account whose count was never set.
        return mRemoteSyncUnreadCounts.get(pAccountId);
    }

    @Override
    public void setRemoteSyncUnreadMessagesCount(long pAccountId, int pCount) {
        mRemoteSyncUnreadCounts.put(pAccountId, pCount);
    }

    @Override
    public void updateSyncableAccounts(Set<String> aAccountIds) {
        mSyncableAccounts.clear();
        mSyncableAccounts.addAll(aAccountIds);
    }

    @Override
    public synchronized ChatRoomRepo getChatRoomRepo() {
        if (mChatRoomRepo == null) {
            mChatRoomRepo = new ChatRoomRepoImpl(mContext, mOwner);
        }
        return mChatRoomRepo;
    }

    @Override
    public void setRemoteStorage(IImRemoteStorage pRemote) {
        mRemoteStorage = pRemote;
    }

    @Override
    public InstantMessageData getLastAddedMessage() {
        return mDao.getLastAddedMessage();
    }

    @Override
    public InstantMessageData getMessageByExternalId(String externalId) {
        return mDao.getMessageByExternalId(externalId);
    }

    @Override
    public String getUnsentText(long convId) {
        ImConversationData conv = getConversationById(convId);
        // An unknown conversation gives an empty string.
        return conv == null ? "" : conv.getUnsentText();
    }

    @Override
    public void setUnsentText(long convId, String text) {
        // Null is stored as an empty string. This is a direct DAO write, so no
        // conversation-updated event is emitted.
        mDao.setUnsentText(convId, text == null ? "" : text);
    }

    @NonNull
    @Override
    public Observable<Long> getObservableOnMessageUpdated() {
        return mMessageUpdated;
    }
}
