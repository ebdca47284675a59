/*
 * Links the app's stored conversations and messages to the SDK's chat and file-transfer objects
 * for XMPP accounts that are logged in. Account status changes, replayed by setStackManager and
 * then pushed by the accounts observable, add or remove the three SDK handlers for each account.
 * Every SDK callback is posted to the shared executor. There, paired maps turn SDK chats,
 * send-request numbers and transfers back into stored conversation and message ids. A send first
 * stores the message as sending, then passes it to the SDK on the executor and keeps the request
 * number until a success or failure event sets the final status.
 */
package com.lanvino.common.controller.im.refactoring;

import android.content.Context;
import android.text.TextUtils;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiChat;
import com.counterpath.sdk.XmppApiFileTransfer;
import com.counterpath.sdk.XmppApiMultiUserChat;
import com.counterpath.sdk.XmppChat;
import com.counterpath.sdk.XmppFileTransfer;
import com.counterpath.sdk.handler.XmppChatHandler;
import com.counterpath.sdk.handler.XmppFileTransferHandler;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEndReason;
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.im.SendMessageResult;
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomApi;
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomApiImpl;
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomUtilsKt;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import io.reactivex.Single;

/**
 * Chat over the SDK for the XMPP accounts that are logged in: one-to-one and group chats with
 * typing states and delivery failures, file transfers (received files are kept under the app's
 * files folder), and chat rooms through the ChatRoomApiImpl it creates. Conversations and
 * messages are kept in ImData; SDK callbacks are handled on the IM executor.
 */
public class ChatApi implements IChatApi, IAccountsCtrlObserver {
    private static final String TAG = "ChatApi";
    /**
     * Read and written only under the class lock held by getInstance and destroyInstance.
     */
    private static ChatApi sInstance;

    private final Context mContext;
    private final ScheduledExecutorService mExecutor;
    private final ChatRoomApiImpl mChatRoomApi;
    private final IObservable<IAccountsCtrlObserver> mAccountsObservable;
    /**
     * Null until setStackManager runs; until then getXmppAccount returns null, so no account can
     * connect and every send reports no active account.
     */
    private SipStackManager mStackManager;

    /**
     * Copy-on-write, so callbacks running on the executor can iterate while other threads attach
     * or detach observers.
     */
    private final List<IChatApiObserver> mObservers = new CopyOnWriteArrayList<>();
    /** The logged-in XMPP accounts, by the app account's id. */
    private final Map<Integer, XmppAccount> mConnected = new ConcurrentHashMap<>();
    /**
     * Conversation id to its SDK chat. Together with mChatConversations it forms a two-way link:
     * conversationFor and chatFor write both sides together, and leaveGroupChat removes both.
     */
    private final Map<Long, XmppChat> mChats = new ConcurrentHashMap<>();
    private final Map<XmppChat, Long> mChatConversations = new ConcurrentHashMap<>();
    /**
     * SDK send-request number to the id of the stored message waiting for its outcome.
     * setSentStatus removes the entry on the first success or failure event for that request.
     */
    private final Map<Integer, Long> mPendingMessages = new ConcurrentHashMap<>();
    /**
     * Filled by onNewFileTransfer and sendFiles together with mTransferMessages, so a transfer can
     * be found from its message (accept, reject, retry) and a message from its transfer (end
     * events).
     */
    private final Map<Long, XmppFileTransfer> mTransfers = new ConcurrentHashMap<>();
    private final Map<XmppFileTransfer, Long> mTransferMessages = new ConcurrentHashMap<>();
    /**
     * Last composing state seen for each conversation id; setTyping compares against it so
     * listeners hear only changes.
     */
    private final Map<Long, Boolean> mTyping = new ConcurrentHashMap<>();

    /**
     * One handler instance serves every connected account. Each callback only posts its work to
     * mExecutor, so map updates and database writes happen on the executor and not on the SDK's
     * thread.
     */
    private final XmppChatHandler mChatHandler = new XmppChatHandler() {
        @Override
        public void onNewMessage(XmppChat chat, XmppChatEvents.NewMessageEvent event) {
            mExecutor.execute(() -> onIncomingMessage(chat, event));
        }

        @Override
        public void onIsComposingMessage(XmppChat chat, XmppChatEvents.IsComposingMessageEvent event) {
            mExecutor.execute(() -> {
                // A chat with no conversation bound yet, with no message received or sent on it,
                // is ignored.
                Long convId = mChatConversations.get(chat);
                if (convId != null) {
                    setTyping(convId, event.isComposing());
                }
            });
        }

        @Override
        public void onSendMessageSuccess(XmppChat chat, XmppChatEvents.SendMessageSuccessEvent event) {
            // The event's message is the request number that sendMessage got back from the SDK and
            // stored in mPendingMessages.
            mExecutor.execute(() -> setSentStatus(event.getMessage(), InstantMessageData.STATUS_SENT));
        }

        @Override
        public void onSendMessageFailure(XmppChat chat, XmppChatEvents.SendMessageFailureEvent event) {
            mExecutor.execute(() -> {
                InstantMessageData message = setSentStatus(event.getMessage(), InstantMessageData.STATUS_FAILED);
                // Null when the request is unknown or already settled; observers are then not
                // told.
                if (message != null) {
                    for (IChatApiObserver observer : mObservers) {
                        observer.onMessageDeliveryFailed(event.getErrorCode(), event.getErrorText(), message.getConversationId());
                    }
                }
            });
        }
    };

    private final XmppFileTransferHandler mTransferHandler = new XmppFileTransferHandler() {
        @Override
        public void onNewFileTransfer(XmppFileTransfer transfer, XmppFileTransferEvents.NewFileTransferEvent event) {
            mExecutor.execute(() -> {
                // The offer is filed under a one-to-one conversation with the sender, found or
                // made by conversationFor; no chat is bound because the chat argument is null.
                ImConversationData conv = conversationFor(transfer.getApi().getAccount(), Collections.singletonList(event.getFrom()), null);
                // The file name serves as the message text; read is false, so the offer counts as
                // unread until marked.
                InstantMessageData message = new InstantMessageData(conv.getId(), event.getFileName(), System.currentTimeMillis(),
                        InstantMessageData.TRANSFER_INCOMING | InstantMessageData.TRANSFER_WAITING, false);
                imData().addMessage(message);
                // Mapped only after addMessage has set the message id, because the id is the map
                // key that acceptMessage and rejectMessage look up.
                mTransfers.put(message.getId(), transfer);
                mTransferMessages.put(transfer, message.getId());
            });
        }

        @Override
        public void onFileTransferEnded(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferEndedEvent event) {
            mExecutor.execute(() -> {
                Long id = mTransferMessages.get(transfer);
                InstantMessageData message = id == null ? null : imData().getMessageById(id);
                // Transfers this instance never recorded, or messages since removed, are dropped.
                if (message == null) {
                    return;
                }
                // End reason to stored state: Completed gives TRANSFER_DONE, Rejected gives
                // TRANSFER_REJECTED, and any other reason gives TRANSFER_FAILED.
                int state = event.getEndReason() == XmppFileTransferEndReason.Completed ? InstantMessageData.TRANSFER_DONE
                        : event.getEndReason() == XmppFileTransferEndReason.Rejected ? InstantMessageData.TRANSFER_REJECTED
                        : InstantMessageData.TRANSFER_FAILED;
                // Keeps only the low eight bits, which retryTransfer reads as the direction,
                // clears every bit above them and ORs in the end state.
                message.setStatus((message.getStatus() & 0xFF) | state);
                imData().updateMessage(message);
            });
        }
    };

    private ChatApi(Context context, ScheduledExecutorService executor) {
        mContext = context.getApplicationContext();
        mExecutor = executor;
        // Needs Controllers.get().im to be ready, since imData() is called here for the chat-room
        // repository. The chat-room API shares this executor, so its callbacks run on the same
        // queue.
        mChatRoomApi = new ChatRoomApiImpl(this, imData().getChatRoomRepo(), mContext, Controllers.get().accounts, executor);
        mAccountsObservable = Observables.get().accounts;
        // Subscribing last means no status change reaches this object before its fields are set.
        mAccountsObservable.attachObserver(this);
    }

    /**
     * The application's instance; a new application (as each test run makes) gets a new one.
     */
    public static synchronized ChatApi getInstance(Context context, Settings settings, ScheduledExecutorService executor) {
        // Application contexts are compared by identity. When the application differs, the old
        // instance is destroyed (handlers removed, observers dropped) before the new one is made.
        if (sInstance != null && sInstance.mContext != context.getApplicationContext()) {
            destroyInstance();
        }
        if (sInstance == null) {
            sInstance = new ChatApi(context, executor);
        }
        return sInstance;
    }

    public static synchronized void destroyInstance() {
        if (sInstance != null) {
            // Destroyed before the reference is cleared, so the next getInstance always builds a
            // fresh instance.
            sInstance.destroy();
            sInstance = null;
        }
    }

    public SipStackManager getStackManager() {
        return mStackManager;
    }

    /**
     * Takes up the XMPP accounts that are already logged in; the others are taken up when they log
     * in.
     */
    public void setStackManager(SipStackManager stackManager) {
        // Set before the loop, because onAccountStatusChanged resolves accounts through
        // getXmppAccount, which reads this field.
        mStackManager = stackManager;
        for (Account account : Controllers.get().accounts.getAccounts(AccountsFilter.ACTIVE_XMPP)) {
            // Each active XMPP account is replayed, so accounts that were already registered get
            // their handlers now; accounts not yet registered map to null and are dropped.
            onAccountStatusChanged(account, account.isEnabled());
        }
    }

    private ImData imData() {
        return Controllers.get().im.getImData();
    }

    // ---- accounts ----

    /**
     * On the SDK thread for a login, so the handlers are in place before the account's first
     * events (the chat-room service among them).
     */
    @Override
    public void onAccountStatusChanged(Account account, boolean wasEnabled) {
        // Only a registered account resolves to an SDK account; any other status maps to null,
        // which removes the account's entry below.
        XmppAccount xmpp = account.isRegistered() ? getXmppAccount(account) : null;
        // Both remove and put return the SDK account recorded before, so old is the previous login
        // whichever branch runs.
        XmppAccount old = xmpp == null ? mConnected.remove(account.getId()) : mConnected.put(account.getId(), xmpp);
        // Example: a registered account reported again with the same SDK account gives old equal
        // to xmpp, so neither branch runs and the handlers are not added twice.
        if (old != null && !old.equals(xmpp)) {
            removeHandlers(old);
            // Handlers are removed before the chat-room API is told, so no more chat events from
            // the old login reach this object.
            mChatRoomApi.accountDisconnected(old);
        }
        if (xmpp != null && !xmpp.equals(old)) {
            XmppApiMultiUserChat.get(xmpp).addHandler(mChatRoomApi.getChatHandler());
            XmppApiChat.get(xmpp).addHandler(mChatHandler);
            XmppApiFileTransfer.get(xmpp).addHandler(mTransferHandler);
            // The chat-room API is told only after all three handlers are registered.
            mChatRoomApi.accountConnected(xmpp);
        }
    }

    @Override
    public XmppAccount getXmppAccount(Account account) {
        // Null when no stack manager is set or when the registration manager has no SDK account
        // for the account.
        return mStackManager == null ? null : mStackManager.getRegistrationManager().getXmppAccount(account);
    }

    /**
     * The logged-in XMPP account that the conversation's participants belong to; null for other
     * kinds of conversation (SIP and SMS need a SIP stack this build does not log in).
     */
    private XmppAccount xmppAccountFor(ImConversationData conv) {
        // Only the first participant decides. Its account field holds the local user@domain that
        // conversationFor recorded.
        Participant first = new ParticipantsSet(conv.getParticipants()).getFirst();
        if (first == null || first.getType() != Participant.EParticipantType.XMPP) {
            return null;
        }
        for (Account account : Controllers.get().accounts.getAccounts(AccountsFilter.ACTIVE_XMPP)) {
            // The first active XMPP account whose user@domain matches wins; later matches are
            // never checked.
            if (ChatRoomUtilsKt.getUserAtDomain(account).equals(first.getAccount())) {
                XmppAccount xmpp = getXmppAccount(account);
                // A matching account that is not registered right now, so not in mConnected,
                // yields null and is not replaced by any other account.
                return xmpp != null && mConnected.containsValue(xmpp) ? xmpp : null;
            }
        }
        return null;
    }

    // ---- observers ----

    @Override
    public void destroy() {
        // Detached first so that no status change can add handlers back while they are being
        // removed.
        mAccountsObservable.detachObserver(this);
        for (XmppAccount xmpp : mConnected.values()) {
            // Removes the handlers from every account still connected.
            removeHandlers(xmpp);
        }
        mConnected.clear();
        mObservers.clear();
    }

    private void removeHandlers(XmppAccount xmpp) {
        // The same handler instances that onAccountStatusChanged added are passed, so each removal
        // matches its registration.
        XmppApiMultiUserChat.get(xmpp).removeHandler(mChatRoomApi.getChatHandler());
        XmppApiChat.get(xmpp).removeHandler(mChatHandler);
        XmppApiFileTransfer.get(xmpp).removeHandler(mTransferHandler);
    }

    @Override
    public void attachObserver(IChatApiObserver pObserver) {
        // A second attach of the same observer is ignored, so each observer hears every event
        // once.
        if (!mObservers.contains(pObserver)) {
            mObservers.add(pObserver);
        }
    }

    @Override
    public void detachObserver(IChatApiObserver pObserver) {
        mObservers.remove(pObserver);
    }

    @Override
    public ChatRoomApi getChatRoomApi() {
        return mChatRoomApi;
    }

    // ---- conversations ----

    /**
     * The conversation of the account's chat with these users, made when there is none: a group
     * chat (type 11, keyed by the participants) for several users, else a one-to-one XMPP chat.
     */
    private ImConversationData conversationFor(XmppAccount xmpp, List<String> users, XmppChat chat) {
        // A chat that is already bound gives its conversation straight away. The participant
        // lookup below runs only for an unknown or null chat, or when the bound conversation has
        // been deleted.
        Long known = chat == null ? null : mChatConversations.get(chat);
        ImConversationData conv = known == null ? null : imData().getConversationById(known);
        if (conv == null) {
            // The local account's user@domain is stored in each participant, so xmppAccountFor can
            // later match the conversation back to this login.
            String local = ChatRoomUtilsKt.getUserAtDomain(xmpp);
            ParticipantsSet participants = new ParticipantsSet();
            for (String user : users) {
                participants.add(new Participant(user, Participant.EParticipantType.XMPP, local));
            }
            String keys = participants.getSerializedParticipantKeys();
            // Decided by the set's size, not by the list's. Example: two distinct users give size
            // 2, so a group chat is looked up by remote key and type; one user gives a one-to-one
            // lookup by participant keys.
            boolean group = participants.size() > 1;
            conv = group ? imData().getConversationByRemoteKeyAndType(keys, ImConversationData.TYPE_GROUP_CHAT)
                    : imData().getConversationByParticipants(keys);
            if (conv == null) {
                // A new group chat uses the serialized keys as its remote key; a new one-to-one
                // chat uses the single user.
                conv = new ImConversationData(group ? ImConversationData.TYPE_GROUP_CHAT : ImConversationData.TYPE_XMPP, keys, group ? keys : users.get(0));
                imData().addConversation(conv);
            }
        }
        // Binding the chat here lets later typing and receipt events on it resolve without any
        // lookup.
        if (chat != null) {
            mChats.put(conv.getId(), chat);
            mChatConversations.put(chat, conv.getId());
        }
        return conv;
    }

    /** The SDK chat of the conversation, started when there is none for this login. */
    private XmppChat chatFor(ImConversationData conv, XmppAccount xmpp) {
        XmppChat chat = mChats.get(conv.getId());
        // A bound chat is reused only if it belongs to this login. After a re-login the SDK
        // account differs, so a new chat is made with every participant's remote address and
        // started.
        if (chat == null || !chat.getApi().getAccount().equals(xmpp)) {
            chat = XmppApiChat.get(xmpp).createChat();
            for (Participant participant : new ParticipantsSet(conv.getParticipants())) {
                chat.addParticipant(participant.getRemoteAddress());
            }
            chat.start();
            mChats.put(conv.getId(), chat);
            mChatConversations.put(chat, conv.getId());
        }
        return chat;
    }

    @Override
    public boolean isActive(long pConversationId) {
        ImConversationData conv = imData().getConversationById(pConversationId);
        // A one-to-one conversation is active as soon as its account is connected, because chatFor
        // makes a chat on demand. A group chat also needs a live chat in mChats, which
        // leaveGroupChat removes.
        return conv != null && xmppAccountFor(conv) != null && (!conv.isGroupChat() || mChats.containsKey(pConversationId));
    }

    @Override
    public boolean isParticipantActive(ImConversationData conversation, Participant participant) {
        XmppChat chat = mChats.get(conversation.getId());
        // The remote address is lower-cased before the lookup, so it matches only a lower-case
        // entry in the chat's participant list.
        return chat != null && isActive(conversation.getId()) && chat.getParticipants().contains(participant.getRemoteAddress().toLowerCase());
    }

    @Override
    public boolean isTyping(ImConversationData conversation) {
        return conversation != null && Boolean.TRUE.equals(mTyping.get(conversation.getId()));
    }

    private void setTyping(long convId, boolean isComposing) {
        // The first report for a conversation (previous value null) always notifies; after that
        // only changes do. Example: true, true, false notifies on the first and third calls.
        Boolean was = mTyping.put(convId, isComposing);
        if (was == null || was != isComposing) {
            // ImData's static observers hear first, then this object's observers.
            imData().onComposing(convId, isComposing);
            for (IChatApiObserver observer : mObservers) {
                observer.onComposing(convId, isComposing);
            }
        }
    }

    @Override
    public void setComposingMessage(long convId, boolean isComposing) {
        ImConversationData conv = imData().getConversationById(convId);
        // The conversation and account are resolved on the caller's thread; the SDK chat is made
        // or reused on the executor.
        XmppAccount xmpp = conv == null ? null : xmppAccountFor(conv);
        if (xmpp != null) {
            // Nothing is sent when the conversation is unknown or its account is not connected.
            mExecutor.execute(() -> chatFor(conv, xmpp).setIsComposingMessage(isComposing));
        }
    }

    /**
     * Only checks that the participants' account is logged in; the conversation is made by the
     * first message.
     */
    @Override
    public boolean initImConversation(ParticipantsSet participants) {
        // An empty set returns false.
        Participant first = participants.getFirst();
        if (first == null) {
            return false;
        }
        for (Account account : Controllers.get().accounts.getAccounts(AccountsFilter.ACTIVE_XMPP)) {
            // Same match as xmppAccountFor, but the account need not be connected: any active XMPP
            // account whose user@domain equals the first participant's account gives true.
            if (ChatRoomUtilsKt.getUserAtDomain(account).equals(first.getAccount())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void initSMSConversation(ParticipantsSet participants) {
        // Only logs; no conversation is made.
        Log.w(TAG, "initSMSConversation: no SMS account is logged in for " + participants);
    }

    @Override
    public boolean isGroupChatCapable(String username) {
        return mChatRoomApi.isGroupChatCapable(username);
    }

    @Override
    public void leaveGroupChat(String remoteKey) {
        // Only group chats are found here, by remote key and TYPE_GROUP_CHAT.
        ImConversationData conv = imData().getConversationByRemoteKeyAndType(remoteKey, ImConversationData.TYPE_GROUP_CHAT);
        XmppChat chat = conv == null ? null : mChats.remove(conv.getId());
        // With no bound chat nothing happens and observers are not told.
        if (chat != null) {
            // Both sides of the link are removed before the chat ends, so events from the ended
            // chat no longer resolve and isActive turns false for the group.
            mChatConversations.remove(chat);
            chat.end();
            for (IChatApiObserver observer : mObservers) {
                observer.onRoomStatusChange(remoteKey, false);
            }
        }
    }

    @Override
    public void addParticipants(ImConversationData conversation, ParticipantsSet participants) {
        XmppAccount xmpp = xmppAccountFor(conversation);
        // Without a connected account the conversation is left unchanged.
        if (xmpp == null) {
            return;
        }
        // May make and start a new chat with the existing participants before the new ones are
        // added.
        XmppChat chat = chatFor(conversation, xmpp);
        ParticipantsSet all = new ParticipantsSet(conversation.getParticipants());
        for (Participant participant : participants) {
            // Only addresses not already in the conversation are added to the SDK chat, so no
            // address is added twice.
            if (!all.containsRemoteAddress(participant.getRemoteAddress())) {
                chat.addParticipant(participant.getRemoteAddress());
            }
        }
        all.addAll(participants);
        // Participants and remote key both get the enlarged key set, so a group chat is still
        // found by getConversationByRemoteKeyAndType. A one-to-one conversation's remote key also
        // changes from the single user to the serialized keys.
        conversation.setParticipants(all.getSerializedParticipantKeys());
        conversation.setRemoteKey(all.getSerializedParticipantKeys());
        imData().updateConversation(conversation);
    }

    // ---- messages ----

    @Override
    public SendMessageResult sendMessage(ImConversationData pConversation, String pMessage) {
        // Checks run in order (blank text, null conversation, no connected account), and each
        // returns its reason before anything is stored.
        if (pMessage == null || pMessage.trim().isEmpty()) {
            return new SendMessageResult(SendMessageResult.EReason.EmptyMessage);
        }
        if (pConversation == null) {
            return new SendMessageResult(SendMessageResult.EReason.NoConversation);
        }
        XmppAccount xmpp = xmppAccountFor(pConversation);
        if (xmpp == null) {
            return new SendMessageResult(SendMessageResult.EReason.NoAccountActive);
        }
        InstantMessageData message = new InstantMessageData(pConversation.getId(), pMessage, System.currentTimeMillis(),
                InstantMessageData.STATUS_SENDING, true);
        // Stored as sending, and as read because it is outgoing, before the SDK is called;
        // addMessage sets the id that the pending map records below.
        imData().addMessage(message);
        mExecutor.execute(() -> {
            int request = chatFor(pConversation, xmpp).sendMessage(pMessage, "");
            // A request number of -1 marks the message failed at once; any other number waits in
            // mPendingMessages for the send success or failure event.
            if (request == -1) {
                message.setStatus(InstantMessageData.STATUS_FAILED);
                imData().updateMessage(message);
            } else {
                mPendingMessages.put(request, message.getId());
            }
        });
        // SENT means queued; delivery is reported later through the message status and
        // onMessageDeliveryFailed.
        return SendMessageResult.SENT;
    }

    @Override
    public SendMessageResult sendMessage(ChatRoom pChatRoom, String pMessage) {
        if (pMessage == null || pMessage.trim().isEmpty()) {
            return new SendMessageResult(SendMessageResult.EReason.EmptyMessage);
        }
        // Only blank text is checked here; everything else is left to the chat-room API.
        mChatRoomApi.sendMessage(pChatRoom, pMessage);
        return SendMessageResult.SENT;
    }

    @Override
    public SendMessageResult sendMessage(long pConversationId, String pMessage) {
        // An unknown id gives a null conversation, so the overload returns NoConversation.
        return sendMessage(imData().getConversationById(pConversationId), pMessage);
    }

    /**
     * Sends to participants that have no conversation yet: the conversation of the type is made
     * first (for a group chat, keyed by the participants; otherwise by extra, the remote key).
     */
    @Override
    public void sendMessage(ParticipantsSet participants, String text, int type, String extra) {
        String keys = participants.getSerializedParticipantKeys();
        boolean group = type == ImConversationData.TYPE_GROUP_CHAT;
        // A group chat is looked up by remote key and type; any other type is looked up by
        // participant keys alone, whatever its type.
        ImConversationData conv = group ? imData().getConversationByRemoteKeyAndType(keys, type) : imData().getConversationByParticipants(keys);
        if (conv == null) {
            // Example: a new SMS conversation with extra "" or null gets an empty remote key; a
            // group chat always uses the participant keys.
            conv = new ImConversationData(type, keys, group ? keys : TextUtils.isEmpty(extra) ? "" : extra);
            imData().addConversation(conv);
        }
        // The SendMessageResult is dropped, so a blank text or a missing account fails without the
        // caller knowing.
        sendMessage(conv, text);
    }

    private void onIncomingMessage(XmppChat chat, XmppChatEvents.NewMessageEvent event) {
        // Uses the event's participant list and binds the chat, so later events on the chat skip
        // the lookup.
        ImConversationData conv = conversationFor(chat.getApi().getAccount(), event.getParticipants(), chat);
        InstantMessageData message = new InstantMessageData(conv.getId(), event.getPlain(), event.getTimestamp(),
                InstantMessageData.STATUS_INCOMING, false);
        // Stored under the SDK message id as its external key, so a message arriving twice with
        // the same id is stored once.
        imData().addMessage(message, event.getMessageId());
        // An arriving message clears the conversation's typing state and notifies when it was set.
        setTyping(conv.getId(), false);
    }

    private InstantMessageData setSentStatus(int request, int status) {
        // remove makes each request settle once; a later event for the same request finds nothing
        // and returns null.
        Long id = mPendingMessages.remove(request);
        InstantMessageData message = id == null ? null : imData().getMessageById(id);
        if (message != null) {
            message.setStatus(status);
            imData().updateMessage(message);
        }
        return message;
    }

    // ---- file transfers ----

    @Override
    public void sendImages(@NotNull String[] pathsToImages, @NotNull String jidToSendTo) {
        List<Account> accounts = Controllers.get().accounts.getAccounts(AccountsFilter.ACTIVE_XMPP);
        // Uses the first active XMPP account whatever the recipient's domain; with none, or no SDK
        // account for it, nothing is sent.
        XmppAccount xmpp = accounts.isEmpty() ? null : getXmppAccount(accounts.get(0));
        if (xmpp != null) {
            // The recipient's one-to-one conversation is found or made with no chat bound.
            ImConversationData conv = conversationFor(xmpp, Collections.singletonList(jidToSendTo), null);
            sendFiles(pathsToImages, conv.getId());
        }
    }

    /**
     * Offers each file to the conversation's one remote user; false when the conversation has no
     * logged-in account or is a group chat.
     */
    @Override
    public boolean sendFiles(@NotNull String[] pathsToFiles, long conversationId) {
        ImConversationData conv = imData().getConversationById(conversationId);
        // Group chats are refused before any account lookup.
        XmppAccount xmpp = conv == null || conv.isGroupChat() ? null : xmppAccountFor(conv);
        if (xmpp == null) {
            return false;
        }
        // An empty array sends nothing and still returns true.
        for (String path : pathsToFiles) {
            InstantMessageData message = new InstantMessageData(conversationId, new File(path).getName(), System.currentTimeMillis(),
                    InstantMessageData.TRANSFER_OUTGOING | InstantMessageData.TRANSFER_WAITING, true);
            message.setFilePath(path);
            imData().addMessage(message);
            // Each file goes to the first participant's remote address only.
            XmppFileTransfer transfer = XmppApiFileTransfer.get(xmpp).createFileTransfer(new ParticipantsSet(conv.getParticipants()).getFirst().getRemoteAddress());
            mTransfers.put(message.getId(), transfer);
            mTransferMessages.put(transfer, message.getId());
            // The transfer is mapped before sendFile, so an end event that comes at once still
            // finds its message.
            transfer.sendFile(path);
        }
        return true;
    }

    @Override
    public Boolean sendImages(@NotNull String[] pathsToImages, long conversationId) {
        // Same result as sendFiles, boxed.
        return sendFiles(pathsToImages, conversationId);
    }

    /**
     * Takes an offered file; it is written under the app's files folder, "transfers".
     */
    @Override
    public void acceptMessage(@Nullable InstantMessageData imData) {
        XmppFileTransfer transfer = imData == null ? null : mTransfers.get(imData.getId());
        // Only offers recorded in mTransfers can be accepted; others are ignored.
        if (transfer == null) {
            return;
        }
        File folder = new File(mContext.getFilesDir(), "transfers");
        folder.mkdirs();
        // The message id in front of the name keeps files apart. Example: message 42 named
        // photo.jpg is written to transfers/42_photo.jpg, and a second photo.jpg with id 43 does
        // not overwrite it.
        File target = new File(folder, imData.getId() + "_" + imData.getMessage());
        imData.setFilePath(target.getPath());
        imData.setStatus(InstantMessageData.TRANSFER_INCOMING | InstantMessageData.TRANSFER_IN_PROGRESS);
        // The path and in-progress status are saved before accept, so the message already points
        // at its file when transfer events start.
        imData().updateMessage(imData);
        transfer.accept(target.getPath());
    }

    /** Turns an offered file down, or stops one being sent. */
    @Override
    public void rejectMessage(@Nullable InstantMessageData imData) {
        XmppFileTransfer transfer = imData == null ? null : mTransfers.get(imData.getId());
        // Only the SDK is told; the status is set later by the end event, as Rejected or another
        // end reason.
        if (transfer != null) {
            transfer.reject();
        }
    }

    @Override
    public void retryTransfer(InstantMessageData msgData) {
        XmppFileTransfer transfer = mTransfers.get(msgData.getId());
        // Only a known transfer whose low byte equals TRANSFER_OUTGOING exactly is retried; it
        // resends the stored path on the same transfer object.
        if (transfer != null && (msgData.getStatus() & 0xFF) == InstantMessageData.TRANSFER_OUTGOING) {
            msgData.setStatus(InstantMessageData.TRANSFER_OUTGOING | InstantMessageData.TRANSFER_WAITING);
            imData().updateMessage(msgData);
            transfer.sendFile(msgData.getFilePath());
        }
    }

    @Override
    public void incomingFileIsImage(@Nullable InstantMessageData imData) {
        // Files classed as images get the image-done state; others get plain done below.
        setTransferState(imData, InstantMessageData.TRANSFER_DONE_IMAGE);
    }

    @Override
    public void incomingFileIsNotImage(@Nullable InstantMessageData imData) {
        setTransferState(imData, InstantMessageData.TRANSFER_DONE);
    }

    private void setTransferState(InstantMessageData message, int state) {
        if (message != null) {
            // Replaces the whole status with incoming plus the state; a null message is ignored.
            message.setStatus(InstantMessageData.TRANSFER_INCOMING | state);
            imData().updateMessage(message);
        }
    }

    // ---- chat rooms ----

    @Override
    public Single<Long> initCollabChat(String agent, String remoteKey, Account account) {
        // The account is resolved to its SDK account here; that is null when the account is not
        // registered or no stack manager is set.
        return mChatRoomApi.initCollabChat(agent, remoteKey, getXmppAccount(account));
    }

    @Override
    public void updateRoomList() {
        mChatRoomApi.updateRoomList();
    }

    @Override
    public boolean isServiceAvailable(String service) {
        return mChatRoomApi.isServiceAvailable(service);
    }
}
