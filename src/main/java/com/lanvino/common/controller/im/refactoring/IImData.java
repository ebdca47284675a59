/*
 * Declares the store for IM and SMS conversations and their messages. It provides read queries by
 * id, type, participant or modification time, plus add, update and remove calls for single items
 * and lists. It also covers unread tracking and RxJava Observables that announce each kind of
 * change. Beyond that it carries conversion markers, unread counts from remote sync per account,
 * unsent draft text per conversation, and access to the buddy and chat room repositories.
 */
package com.lanvino.common.controller.im.refactoring;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.buddy.repository.BuddyRepository;
import com.lanvino.common.controller.im.IImRemoteStorage;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public interface IImData {
    void onComposing(long convId, boolean isComposing);


    /**
     * Three ways to read the messages of one conversation: a window given by limit and offset
     * here, the last count messages, and all of them.
     */
    List<InstantMessageData> getNMessageWithOffsetForConversation(long convId, int limit, int offset);

    List<ImConversationData> getAllConversations();

    List<ImConversationData> getAllSmsConversationsByModTime();

    /**
     * The int overload takes a limit; the no-argument overload takes none.
     */
    List<ImConversationData> getAllImConversationsByModTime(int limit);

    List<ImConversationData> getAllImConversationsByModTime();

    List<ImConversationData> getAllConversationsByModTime();

    List<ImConversationData> getAllGroupChatConversations(String username);

    List<InstantMessageData> getLastNMessageForConversation(long id, int count);

    List<InstantMessageData> getAllMessagesForConversation(long convId);

    List<InstantMessageData> getUnfinishedFileTransfers();

    /**
     * Looks up by one string of participant keys rather than by a set.
     */
    ImConversationData getConversationByParticipants(String participantKeys);

    void addConversation(@NonNull ImConversationData conv);

    void addConversations(@NonNull List<ImConversationData> convs);

    void updateConversation(@NonNull ImConversationData conv);

    void removeConversation(@NonNull ImConversationData conv);

    List<InstantMessageData> getUnreadMessages();

    List<InstantMessageData> getUnreadMessagesForConversation(long id);

    List<InstantMessageData> getUnreadIMs();

    List<InstantMessageData> getUnreadSMSs();

    /**
     * These Rx variants return a Single instead of a list, so the query result arrives on
     * subscription.
     */
    Single<List<InstantMessageData>> getUnreadNotSwipedMessagesRx();

    Single<List<InstantMessageData>> getUnreadMessagesRx();

    int getNumberOfUnreadMessagesForConversation(long convId);

    int getNumberOfUnreadMessages();

    int getNumberOfUnreadIMs();

    int getNumberOfUnreadSMSs();

    int getNumberOfUnreadCollabMessages();

    /**
     * Each add call has an overload that takes an extra key string alongside the message or list.
     */
    void addMessage(@NonNull InstantMessageData pMessage);

    void addMessage(@NonNull InstantMessageData message, String key);

    void updateMessage(@NonNull InstantMessageData message);

    void updateMessages(@NonNull List<InstantMessageData> messages);

    void addMessages(@NonNull List<InstantMessageData> messages);

    void addMessages(@NonNull List<InstantMessageData> messages, String key);

    void removeMessage(@NonNull InstantMessageData pMessage);

    void removeBulkMessages(@NonNull List<InstantMessageData> msgs);

    InstantMessageData getLastMessageForConversation(long id);

    InstantMessageData getLastItemForConversation(long id);

    InstantMessageData getMessageById(long aMessageId);

    ImConversationData getConversationById(long id);

    ImConversationData getConversationByRemoteKeyAndType(String remoteKey, int type);

    /**
     * Read marking is offered by conversation id, by an explicit message list, or by conversation
     * object.
     */
    void markMessagesRead(long id);

    void markMessagesRead(@NonNull List<InstantMessageData> messages);

    void markMessagesRead(ImConversationData conv);

    BuddyRepository getBuddyRepository();

    @NonNull
    Observable<List<InstantMessageData>> getObservableOnMessagesRead();

    @NonNull
    Observable<Integer> getObservableOnMessagesMarkedRead();

    @NonNull
    Observable<ImConversationData> getObservableOnConversationAdded();

    /**
     * Bulk additions emit a HashMap keyed by Long rather than a list.
     */
    Observable<HashMap<Long, ImConversationData>> getObservableOnBulkConversationsAdded();

    Observable<ArrayList<ImConversationData>> getObservableOnListConversationsAdded();

    @NonNull
    Observable<ImConversationData> getObservableOnConversationUpdated();

    @NonNull
    Observable<List<ImConversationData>> getObservableOnListConversationsUpdated();

    @NonNull
    Observable<ImConversationData> getObservableOnConversationRemove();

    @NonNull
    Observable<List<InstantMessageData>> getObservableOnListMessagesAdded();

    @NonNull
    Observable<List<InstantMessageData>> getObservableOnListMessageUpdated();

    @NonNull
    Observable<List<InstantMessageData>> getObservableOnListMessagesRemoved();

    @NonNull
    Observable<InstantMessageData> getObservableOnMessageAdded();

    Observable<HashMap<Long, InstantMessageData>> getObservableOnBulkMessagesAdded();

    @NonNull
    Observable<InstantMessageData> getObservableOnMessageRemoved();

    @NonNull
    Observable<Object> getObservableOnDataChanged();

    /**
     * Emits the all the unread messages when the {@link #getUnreadMessagesRx()} }is called after unread messages are added
     **/
    @NonNull
    Observable<List<InstantMessageData>> getObservableOnCounterChanged();

    /**
     * Conversion is tracked separately for messages and for conversations, each with a marking
     * call and a boolean query.
     */
    void setupConvert();

    void messagesConverted();

    boolean areMessagesConverted();

    void conversationsConverted();

    boolean areConversationsConverted();

    int getMessagePositionForConversation(long convId, InstantMessageData message);

    /**
     * Unread counts from remote sync are kept per account id; they are read back as a boxed
     * Integer and stored from an int.
     */
    Integer getRemoteSyncUnreadMessagesCount(long pAccountId);

    void setRemoteSyncUnreadMessagesCount(long pAccountId, int pCount);

    void updateSyncableAccounts(Set<String> aAccountIds);

    ChatRoomRepo getChatRoomRepo();

    void setRemoteStorage(IImRemoteStorage pRemote);

    InstantMessageData getLastAddedMessage();

    InstantMessageData getMessageByExternalId(String externalId);

    /**
     * Unsent draft text is kept per conversation id, with a getter and setter pair.
     */
    String getUnsentText(long convId);
    void setUnsentText(long convId, String text);

    /**
     * Unlike the message added and removed streams, this one emits a Long instead of the message
     * itself.
     */
    @NonNull
    Observable<Long> getObservableOnMessageUpdated();
}
