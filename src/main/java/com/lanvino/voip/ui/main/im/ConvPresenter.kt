/*
 * Drives one chat screen. It resolves a conversation from a launch Bundle, keeps an
 * ExtendedConversationData holder and two message data providers bound to it, and turns controller
 * callbacks into Events for the view. initConversation runs on a light worker thread and picks one
 * of four prepare paths by bundle key. When a conversation that did not exist yet shows up, the
 * ImData observer binds the providers and sends any files queued in filesToSend.
 * onCreate/onDestroy attach and detach the presence, accounts, settings, network, ImData and
 * chat-room observers, while onSubscribe/onUnsubscribe handle the chat API observer. Most other
 * members read conversationData and account settings to decide what the view may offer, and
 * cleanAndGoUp clears the state and fires GO_UP.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.ContactsContract
import android.speech.RecognizerIntent
import android.support.annotation.MainThread
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.Observables
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.accounts.AccountsChangeInfo
import com.lanvino.common.controller.accounts.AccountsFilter
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.accounts.VoiceMail
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.IChatApi
import com.lanvino.common.controller.im.refactoring.IChatApiObserver
import com.lanvino.common.controller.im.refactoring.IImData
import com.lanvino.common.controller.im.refactoring.ImData
import com.lanvino.common.controller.im.refactoring.ImDataObserverAdapter
import com.lanvino.common.controller.im.refactoring.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.refactoring.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.refactoring.db.entities.isTransferValidForForwarding
import com.lanvino.common.controller.im.refactoring.dataprovider.FilterableInstantMessageDataProvider
import com.lanvino.common.controller.im.refactoring.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.presence.IPresenceCtrlObserver
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.permission.PermissionRequestCode
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.EnumSet

/**
 * Both data providers receive this instance as their IDataProviderEvents callback, so their
 * list-loaded notifications come back to onListLoaded, which republishes the active conversation.
 */
open class ConvPresenter : AbstractPresenter(), IPresenceCtrlObserver, IAccountsCtrlObserver, INetworkObserver,  ISettingsObserver  , IDataProviderEvents {
    private val TAG: String = "ConvPresenter"
    /**
     * Bound to the current conversation id together with filterableDataProvider, always with the
     * same arguments. Only this provider is cleaned in cleanAndGoUp and onDestroy, and it is the
     * one used for selection, deletion, forwarding and the emptiness check in
     * publishActiveConversation.
     */
    val dataProvider: InstantMessageDataProvider
    val filterableDataProvider: FilterableInstantMessageDataProvider
    /**
     * Shared state for every query and action in this presenter: isCreated, type, id, account and
     * participantSet are all read from here, so replacing its conversation changes what every
     * getter returns.
     */
    internal val conversationData: ExtendedConversationData
    /**
     * Set only by findContactByNumberAsync for SMS conversations, to null when no local contact
     * matches the number. canSaveContact offers saving while it is null, and getParticipantBundle
     * returns the contact's bundle once it is set.
     */
    public var contact: Contact? = null
    /**
     * Filled by initConversation only when the conversation is not created yet.
     * onConversationAdded sends a clone and then resets it to an empty array, so the same files
     * are not sent a second time.
     */
    private var filesToSend: Array<String>  = arrayOf()//files to send once the conversation has been created
    /**
     * Holds the chat-room update subscription, contact lookups and collab chat initialisation.
     * onDestroy clears it, which disposes those subscriptions so their callbacks stop touching
     * this presenter.
     */
    private val disposables = CompositeDisposable()


    /**
     * Only changes to these two settings reach onSettingsChanged. They gate IM and SMS
     * conversations, and turning either one off closes a matching open conversation.
     */
    private val observedSettings = EnumSet.of(ESetting.ImPresence, ESetting.Sms)


    companion object {
        // Read in initConversation, where its text is joined with any saved unsent text to fill
        // the input field.
        const val KEY_TEXT_FOR_TEXT_EDIT = "KEY_TEXT_FOR_TEXT_EDIT"
        // These keys are publicly readable, but their setters are private, so only this class can
        // change them.
        public var KEY_CHAT_ACTION: String = "ACTION"
            private set
        public var KEY_CHAT_MESSAGE: String = "MESSAGE"
            private set
        public var ACTION_FORWARD: String = "FORWARD"
            private set
    }

    /**
     * Kotlin runs this block after the superclass constructor, so the context inherited from
     * AbstractPresenter must already be usable when the providers and the holder are built.
     */
    init {
        dataProvider = InstantMessageDataProvider(context, this)
        filterableDataProvider = FilterableInstantMessageDataProvider(context, this)
        conversationData = ExtendedConversationData(context)
    }

    /**
     * Assigned in the second init block below. It may be null, which is why attach and detach go
     * through safe calls.
     */
    val mNetworkModule: NetworkModule?

    enum class Events : IPresenterEventTypeEnum {
        GO_UP, PUBLISH_ACTIVE_CONVERSATION,
        DESELECT_ALL_CONVERSATIONS,
        USER_TYPING,
        CONVERSATION_UPDATED, SET_INPUT_TEXT, TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN, GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_NUMBER_CHOOSER_4CALL,
        ON_IM_ERROR, SHOW_TOAST, FORWARD_MESSAGES, START_CONVERSATION,
        MCU_ROOM_STATE_CHANGED,
        ACCOUNTS_CHANGED,
        UPDATE_ACTION_BAR,
        MESSAGES_FETCHED,
        CANCELED_LOADING,
        ADD_MESSAGE_WORD,
        CLEAR_SELECTION,
        UPDATE_PARTICIPANTS_BAR,
        SEND_TO_CLIPBOARD,
        INVALIDATE_MENU;

        /**
         * Returns the observer event type.
         */
        override fun getType(): IPresenterEventTypeEnum {
            // Each constant is its own event type, so listeners can compare the reported type
            // directly with Events values.
            return this
        }
    }

    init {
        mNetworkModule = BriaGraph.getNetworkModule()
    }

    /**
     * Registered through the static ImData.attachObserver in onCreate and removed in onDestroy. It
     * receives changes for every conversation and filters them down to the one this screen shows.
     */
    private val mImDataObserverAdapter = object : ImDataObserverAdapter() {
        override fun onConversationAdded(conversation: ImConversationData) {
            // Any one of three matches binds the new conversation: a collab conversation whose
            // remoteKey equals the stored roomId, a group chat whose remoteKey equals the
            // serialized participant keys, or any conversation whose participants string equals
            // those keys. For example, a first message sent to an uncreated one-to-one chat
            // arrives here with matching participants and becomes the screen's conversation.
            if ((conversation.type == ImConversationData.TYPE_COLLAB && TextUtils.equals(
                    conversationData.roomId, conversation.remoteKey
                ))
                || (isGroupChat && conversationData.participantSet.serializedParticipantKeys == conversation.remoteKey) || conversationData.participantSet.serializedParticipantKeys == conversation.participants
            ) {
                Log.d(TAG, "Conversation matched")
                // The holder is updated first so that the chat-room flag and the account id passed
                // to both providers come from the newly matched conversation.
                conversationData.setConversation(conversation)
                dataProvider.setImConversationData(
                    conversation.id!!,
                    isHardwiredSession,
                    conversationData.isChatRoom,
                    conversationData.accountId
                )
                filterableDataProvider.setImConversationData(
                    conversation.id!!,
                    isHardwiredSession,
                    conversationData.isChatRoom,
                    conversationData.accountId
                )
                // Files queued while the conversation did not exist are sent now that it has an
                // id. The clone keeps the array handed to the worker thread apart from the field
                // that is reset on the next line.
                if (filesToSend.isNotEmpty()) {
                    sendFiles(filesToSend.clone())
                    filesToSend = arrayOf()
                }

                // The view is refreshed before the active conversation is republished, so the
                // conversation list selects an entry that the screen already shows.
                firePresenterEvent(Events.CONVERSATION_UPDATED)
                publishActiveConversation()
            }
        }

        override fun onConversationRemoved(conversation: ImConversationData) {
            super.onConversationRemoved(conversation)
            val id = conversationData.id
            // A removed conversation with a null id never matches, because let yields null and
            // null == true is false.
            if (conversation.id?.let { id == it } == true) {
                cleanAndGoUp()
            }
        }

        // Typing events are ignored until the conversation exists, and a null conversation id
        // never matches.
        override fun onComposingEvent(conversationId: Long?, isComposing: Boolean) {
            if (conversationData.isCreated) {
                val id = conversationData.id
                if (conversationId?.let { it == id } == true) {
                    firePresenterEvent(Events.USER_TYPING, isComposing)
                }
            }
        }

        // Any change of owner closes the screen, whatever conversation is shown.
        override fun onOwnerIsChanged() {
            cleanAndGoUp()
        }

        override fun onMessagesFetched() {
            firePresenterEvent(Events.MESSAGES_FETCHED)
        }

        // The conversation is read again from imData rather than trusted from the callback. If it
        // is gone, it was deleted and the screen closes.
        override fun onConversationUpdated(conversationId: Long?) {
            val id = conversationData.id
            if (conversationId != null && id == conversationId) {
                val conversation = imData.getConversationById(conversationId)
                if (conversation == null) {
                    cleanAndGoUp()
                } else {
                    val participantsMatches = (conversation.participants == conversationData.participantSet.serializedParticipantKeys)
                    val remoteKeysMatches = conversationData.remoteKey == conversation.remoteKey
                    val modTimeMatches = conversationData.modTime == conversation.modTime
                    // a change of the modification time alone is not reported as an update
                    val conversationIsUnchanged = participantsMatches && remoteKeysMatches && !modTimeMatches
                    // The stored conversation is refreshed even when no CONVERSATION_UPDATED event
                    // follows, so later reads see the latest modTime and fields.
                    conversationData.setConversation(conversation)
                    if (!conversationIsUnchanged) {
                        firePresenterEvent(Events.CONVERSATION_UPDATED)
                    }
                }
                publishActiveConversation()
            }

        }
    }

    /**
     * Attached only between onSubscribe and onUnsubscribe, so typing, room state and delivery
     * failures are reported only while a view is subscribed.
     */
    private val mChatApiObserver: IChatApiObserver = object : IChatApiObserver {
        override fun onComposing(conversationId: Long, isComposing: Boolean) {
            if (conversationData.isCreated) {
                if (conversationId == conversationData.id) {
                    firePresenterEvent(Events.USER_TYPING, isComposing)
                }
            }
        }

        override fun onRoomStatusChange(ownerKey: String?, isActive: Boolean) {
            // Room state applies only to created group chats. The owner key is compared with the
            // conversation's remote key to pick out this room.
            if (conversationData.isCreated && conversationData.isGroupChat) {
                if (conversationData.remoteKey == ownerKey) {
                    Log.d(TAG, "onRoomStatusChange: IS_ACTIVE $isActive")
                    firePresenterEvent(Events.MCU_ROOM_STATE_CHANGED, isActive)
                }
            }
        }

        // Example: error 3 with message "timeout" gives a toast made of the localized failure
        // text, then ": 3 - timeout". Failures for other conversation ids are ignored.
        override fun onMessageDeliveryFailed(error: Int, message: String, conversationId: Long) {
            val id = conversationData.id
            if (id.let { it == conversationId } == true) {
                firePresenterEvent(
                    Events.SHOW_TOAST,
                    getString(R.string.tMessageDeliveryFailed) + ": " + error + " - " + message
                )
            }
        }
    }


    /**
     * Looked up in BriaGraph on every call; nothing is cached here.
     */
    fun getBuddyCtrl(): IBuddyCtrlEvents = BriaGraph.getBuddyCtrl()

    fun getImListAdapterMentionsHelper(): ImListAdapterMentionsHelper =
        BriaGraph.getImListAdapterMentionsHelper()

    /**
     * Runs entirely on a light worker thread, so every event in this block is fired from that
     * thread. When several keys are present, the first matching branch wins: CHAT_JID, then
     * CONVERSATION_ID, then CHAT_ROOM, then the participant keys. For example, a bundle holding
     * both CONVERSATION_ID and BUDDY_IDS opens the existing conversation by id.
     */
    fun initConversation(bundle: Bundle) {
        ThreadExecutors.scheduleLightWork(Runnable {
            val isValidInputBundle = isValidBundle(bundle)
            val isValid = if (isValidInputBundle) {
                val prepared = when {
                    bundle.containsKey("CHAT_JID") -> prepareCollabChat(bundle)
                    bundle.containsKey("CONVERSATION_ID") -> prepareConversationById(
                        bundle
                    )
                    bundle.containsKey("CHAT_ROOM") -> prepareChatRoomById(
                        bundle
                    )
                    bundle.containsKey("BUDDY_IDS") ||
                            bundle.containsKey("RAW_SMS_NUMBERS") ||
                            bundle.containsKey("SMS_NUMBERS") -> prepareConversationByParticipants(
                        bundle
                    )
                    else -> false
                }
                // A failed prepare closes the screen. A bundle with none of the expected keys only
                // logs and leaves the screen as it is.
                if (!prepared) {
                    cleanAndGoUp()
                }
                prepared
            } else {
                Log.d(TAG, "bundle: $bundle")
                false
            }

            if (isValid) {
                // For SMS, the phone number is taken back out of the first participant's buddy key
                // and looked up among local contacts, which can later replace the title.
                if (conversationData.isSmsType) {
                    BuddyKeyUtils.getImAdressFromNewBuddyKey(conversationData.participantSet.firstParticipantKey)
                        ?.let { number ->
                            if (!TextUtils.isEmpty(number)) {
                                findContactByNumberAsync(number)
                            }
                        }
                }

                // Sends the current typing state so the view starts in step, before any composing
                // callback arrives.
                firePresenterEvent(Events.USER_TYPING, chatApi.isTyping(conversationData.imConversationData))
                Log.d(TAG, "Init Conversation")

                // Published before the providers are bound. onListLoaded publishes again once the
                // message list has loaded.
                publishActiveConversation()
                dataProvider.setImConversationData(
                    conversationData.id,
                    isHardwiredSession, isChatRoomProvider, conversationData.accountId
                )
                filterableDataProvider.setImConversationData(
                    conversationData.id,
                    isHardwiredSession, isChatRoomProvider, conversationData.accountId
                )

                firePresenterEvent(Events.CONVERSATION_UPDATED)

                // Restore unsent text if we have it
                val unsentText = imData.getUnsentText(conversationData.id)
                val selectedText = bundle.getString(KEY_TEXT_FOR_TEXT_EDIT)

                // Examples: unsent "hi" with selected "there" gives "hi there"; unsent "hi" with a
                // blank selection gives "hi"; two null texts give an empty string, which still
                // clears the input.
                val texts = listOf(unsentText, selectedText)// join the texts that are not blank with " "
                val text = texts.filter { !it.isNullOrBlank() }
                    .joinToString(" ")
                firePresenterEvent(Events.SET_INPUT_TEXT, text)

                val textStringKeyForDeepLink = "INPUT_TEXT"
                // Forwarding bundles built by forwardSelectedMessagesTo and forwardSMSTo also
                // carry this key, so their text is sent as soon as the conversation is set up.
                // sendMessage ignores blank text.
                if (bundle.containsKey(textStringKeyForDeepLink)) {
                    val message = bundle.getString(textStringKeyForDeepLink)
                    Log.d(TAG, "Trying to send message")
                    sendMessage(message)
                }
                //check if any files should be sent
                if (bundle.containsKey("FILES_TO_SEND")) {
                    // A created conversation gets the files right away on this worker thread.
                    // Otherwise they wait in filesToSend until onConversationAdded matches the new
                    // conversation. An empty array sends nothing.
                    if (conversationData.isCreated) {
                        val files = bundle.getStringArray("FILES_TO_SEND")
                        if (files.isNotEmpty()) {
                            chatApi.sendFiles(files, conversationData.id)
                        }
                    } else {
                        filesToSend = bundle.getStringArray("FILES_TO_SEND")
                    }
                }
            }
        })
    }

    /**
     * True for a chat room, or for a collab conversation while persistent chat rooms are enabled.
     * For example, a collab chat with FeaturePersistentChatRooms off is bound as a plain
     * conversation.
     */
    private val isChatRoomProvider: Boolean
        get() {
            return isChatRoom || (isChatRoomEnabled && isCollab)
        }

    /**
     * Returns false when the repository has no room with that id, which makes initConversation
     * close the screen.
     */
    private fun prepareChatRoomById(bundle: Bundle): Boolean {
        val chatRoomId = bundle.getLong("CHAT_ROOM")
        val chatRoom = imData.getChatRoomRepo().getChatRoom(chatRoomId)
        return if (chatRoom != null) {
            conversationData.setChatRoom(chatRoom)
            true
        } else {
            false
        }
    }

    /**
     * Accepts the same six keys that initConversation dispatches on; a null bundle is invalid.
     */
    private fun isValidBundle(b: Bundle?): Boolean {
        return b != null && (b.containsKey("BUDDY_IDS") ||
                b.containsKey("CONVERSATION_ID") ||
                b.containsKey("CHAT_ROOM") ||
                b.containsKey("SMS_NUMBERS") ||
                b.containsKey("CHAT_JID") ||
                b.containsKey("RAW_SMS_NUMBERS")
                )
    }

    /**
     * Presence, accounts and network use weak observers, while settings are observed only for
     * observedSettings. Everything attached here is detached in onDestroy.
     */
    @SuppressLint("WrongConstant")
    @MainThread
    override fun onCreate() {
        super.onCreate()
        Observables.get().presence.attachWeakObserver(this)
        Observables.get().accounts.attachWeakObserver(this)
        Controllers.get().settings.attachObserver(this, observedSettings)
        mNetworkModule?.attachWeakObserver(this)
        ImData.attachObserver(mImDataObserverAdapter)
        // Room updates come as a list. Only rooms whose chatKey equals the current room's are
        // applied, and each applied one refreshes the view. Errors go to CrashInDebug rather than
        // ending the screen.
        disposables.add(imData.getChatRoomRepo().onRoomUpdatedObservable.subscribe({ rooms: List<ChatRoom> ->
            Log.d(TAG, "updated  " + rooms.joinToString())
            rooms.filter {
                it.chatKey == conversationData.chatRoom?.chatKey
            }
                .forEach { room ->
                    Log.d(TAG, "updated " + " " + room.chatKey)
                    conversationData.setChatRoom(room)
                    firePresenterEvent(Events.CONVERSATION_UPDATED)
                }
        }, { error -> CrashInDebug.with("ConvPresenter", error) }))
    }

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        // Pairs with onUnsubscribe; see mChatApiObserver for what it reports.
        chatApi.attachObserver(mChatApiObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        chatApi.detachObserver(mChatApiObserver)
    }

    @MainThread
    override fun onDestroy() {
        // Mirrors onCreate. Clearing the disposables also stops pending contact lookups and collab
        // initialisation from calling back into this presenter.
        super.onDestroy()
        Observables.get().presence.detachObserver(this)
        Observables.get().accounts.detachObserver(this)
        Controllers.get().settings.detachObserver(this)
        mNetworkModule?.detachObserver(this)
        ImData.detachObserver(mImDataObserverAdapter)
        dataProvider.clean()
        disposables.clear()
    }

    // Handling values
    fun getTitle(): String {
        // A one-to-one chat shows its own title. Group chats and every collab conversation,
        // including a one-to-one collab, show the generic group chat string.
        if (!conversationData.isGroupChat && !isCollab) {
            return conversationData.conversationTitle
        } else {
            return getString(R.string.tGroupChat)
        }
    }

    /**
     * Chat rooms and collab conversations show no presence icon; getPresenceIcon still returns one
     * for them.
     */
    fun isPresenceIconVisible(): Boolean {
        return !conversationData.isChatRoom && !conversationData.isCollab
    }

    open fun getPresenceIcon(): Drawable {
        // The checks run in order: chat room, then group chat (available or disabled by room
        // activity), then SMS, then the first participant's presence, and last the unknown icon
        // for an empty participant set.
        return if (conversationData.isChatRoom) {
            resources.getDrawable(R.drawable.icon_group_available)
        } else if (conversationData.isGroupChat) {
            if (chatApi.isActive(conversationData.id)) resources.getDrawable(R.drawable.icon_group_available) else resources.getDrawable(
                R.drawable.icon_group_disabled
            )
        } else if (conversationData.isSmsType) {
            resources.getDrawable(R.drawable.im_sms_icon)
        } else {
            val participant = conversationData.getFirstParticipant()
            if (!conversationData.participantSet.isEmpty() && participant != null) {
                participant.getPresenceIcon(context)
            } else {
                resources.getDrawable(R.drawable.ic_presence_unknown)
            }
        }
    }

    /**
     * A chat room shows its topic; anything else shows the first participant's presence note. Both
     * fall back to an empty string.
     */
    open fun getSubtitleText(): String {
        return if (conversationData.isChatRoom) {
            val topic = conversationData.chatRoom?.topic
            if (topic != null) topic else ""
        } else {
            val participant = conversationData.getFirstParticipant()
            if (participant != null) participant.getPresence().getPresenceNote(context) else ""
        }
    }

    // Sending Conversations
    fun sendMessage(message: String): Boolean {
        // Trims every character up to the space (spaces and control characters) from both ends.
        // For example, "  hi\n" becomes "hi", and text made only of whitespace is not sent.
        var msg = message.trim { it <= ' ' }
        if (!TextUtils.isEmpty(msg)) {
            if (Controllers.get().settings.getBool(ESetting.FeatureInsertUnicodeEmoticons)) {
                msg = EmoticonUtils.injectEmoticons(msg)
            }

            // With no conversation yet, the message is sent to the participant set together with
            // type and remote key; the conversation that results is bound later by
            // onConversationAdded.
            if (!conversationData.isCreated) {
                chatApi.sendMessage(conversationData.participantSet, msg, getConversationType(), getRemoteKey())
            } else {
                // Chat rooms, and collab chats while persistent chat rooms are on, send through
                // the room; all other created conversations send through their conversation data.
                if (!isChatRoom && !(isCollab && mControllers.settings.getBool(ESetting.FeaturePersistentChatRooms)))
                    chatApi.sendMessage(conversationData.imConversationData, msg)
                else {
                    chatApi.sendMessage(conversationData.chatRoom, msg)
                }
            }
            // True means the text was passed to chatApi, not that it was delivered; delivery
            // failures come back through onMessageDeliveryFailed.
            return true
        }
        return false
    }

    fun getConversationType(): Int {
        return conversationData.type
    }

    fun isSMS(): Boolean {
        return conversationData.isSmsType
    }

    fun getRemoteKey(): String {
        return conversationData.remoteKey
    }

    /**
     * Copying is refused in a Good Dynamics build or while an MDM data-leakage policy is enforced.
     */
    val canCopy: Boolean
        get() = !Utils.Build.isGoodDynamicsBuild(context) && !MdmUtils.isDataLeakagePolicyEnforced()

    val isImType: Boolean
        get() = conversationData.isImType

    fun getPhoneList(): java.util.ArrayList<String> {
        // Returns a new list, so callers can change it without touching the participant set.
        return java.util.ArrayList(conversationData.participantSet.setOfBuddyKeys)
    }

    private fun publishActiveConversation() {
        // An empty list that has finished loading deselects every conversation. While the list is
        // still loading, the flow goes on to publish the current conversation instead.
        if (dataProvider.isEmpty() && !dataProvider.loading.get()) {
            Log.d(TAG, "Publish1: data is empty")

            val b = Bundle()
            b.putString("ACTION", "DESELECT_ALL_CONVERSATIONS")
            firePresenterEvent(Events.DESELECT_ALL_CONVERSATIONS, b)
            return
        }

        val b = Bundle()
        Log.d(TAG, "Publish2: have conversation")
        // For a conversation that is not created yet, an empty bundle is still published.
        if (conversationData.isCreated) {
            Log.d(TAG, "Publish2: conversation created")
            b.putLong("CONVERSATION_ID", conversationData.id)
            b.putString("ACTION", "SELECT_ACTIVE_CONVERSATION")
            // SMS is checked before chat room, and anything else counts as IM.
            b.putSerializable(
                "SESSION_TYPE",
                if (conversationData.isSmsType) ConversationListDataProvider.FilterType.SMS else if (conversationData.isChatRoom) ConversationListDataProvider.FilterType.CHAT_ROOM else ConversationListDataProvider.FilterType.IM
            )
        }

        Log.d(TAG, "Publish2: bundle is: $b")
        firePresenterEvent(Events.PUBLISH_ACTIVE_CONVERSATION, b)
    }

    private fun findContactByNumberAsync(number: String) {
        // The lookup runs on the io scheduler and its result is handled on the main thread. The
        // disposable joins disposables, so onDestroy cancels a lookup that is still running.
        val disposable =
            mControllers.contacts.contactsApi.contact
                .byNumber(number)
                .withAllData()
                .asSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { contact ->
                        this.contact = if (contact.hasValue) contact.value else null
                        // The title changes only when the contact has a display name, but the menu
                        // is invalidated in every case, because canSaveContact depends on whether
                        // a contact was found.
                        val title = this.contact?.getDisplayName()
                        if (title != null) {
                            conversationData.setConversationText(title)
                            firePresenterEvent(
                                Events.TITLE_UPDATED,
                                title,
                                100
                            )
                        }
                        firePresenterEvent(Events.INVALIDATE_MENU)
                    }, { error -> CrashInDebug.with(TAG, error) })
        disposable.addTo(disposables)
    }

    val isGroupChat: Boolean
        get() = conversationData.isGroupChat

    val isTyping: Boolean
        get() = chatApi.isTyping(conversationData.imConversationData)

    /**
     * chatApi and imData are read from mControllers on each access rather than cached.
     */
    private val chatApi: IChatApi
        get() = mControllers.im.chatApi

    private val imData: IImData
        get() = mControllers.im.imData

    /**
     * The conversation is filled in asynchronously with the first active XMPP account. The
     * returned true does not wait for it, so initConversation carries on with whatever
     * conversationData holds at that moment.
     */
    private fun prepareCollabChat(bundle: Bundle): Boolean {
        val chatJID = bundle.getString("CHAT_JID")
        val chatUserName = bundle.getString("CHAT_USERNAME")
        val activeAccounts = mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_XMPP)
        if (activeAccounts.isNotEmpty()) {
            disposables.add(chatApi.initCollabChat(chatJID, chatUserName, activeAccounts[0])
                .subscribe({ conversationId: Long ->
                    conversationData.setRoomId(chatJID)
                    // A conversation id of -1 means the collab chat already exists, so nothing is
                    // loaded into conversationData.
                    val alreadyExists = (conversationId == -1L)
                    if (!alreadyExists) {
                        // With persistent chat rooms the id names a chat room, otherwise a
                        // conversation; a missing room leaves the holder unchanged.
                        if (mControllers.settings.getBool(ESetting.FeaturePersistentChatRooms)) {
                            val room: ChatRoom? = imData.getChatRoomRepo().getChatRoom(conversationId)
                            if (room != null)
                                conversationData.setChatRoom(room)
                        } else {
                            conversationData.setConversation(imData.getConversationById(conversationId))
                        }
                    } else {

                        if (!ClientConfig.get().isDebugMode) {

                            Log.e(TAG, "initializeConversation: Conversation already started!")

                        }
                    }

                }, { it ->
                    Log.e(TAG, "Conv presenter, error while creating collab chat " + it.message)
                }))

        }
        return true;
    }

    /**
     * Returns false for an unknown id, so initConversation closes the screen.
     */
    private fun prepareConversationById(bundle: Bundle): Boolean {
        val conversationId = bundle.getLong("CONVERSATION_ID")
        val conversation = imData.getConversationById(conversationId)
        return (if (conversation != null) {
            conversationData.setConversation(conversation)
            true
        } else {
            false
        })
    }

    /**
     * Returns 0 when sending is allowed (and also when the conversation does not exist yet);
     * otherwise it returns the string resource explaining why not. The first failing check wins,
     * so a disabled account reports tNoAccountActive even if SMS is off as well. XMPP accounts
     * skip the IM-and-presence setting check.
     */
    fun canSendMessages(): Int {
        if (!conversationData.isCreated)
            return 0

        val account = conversationData.account
        return (if (!(account != null && account.isEnabled)) {
            R.string.tNoAccountActive
        } else if (!account.isRegistered && conversationData.isImType) {
            R.string.tNoBuddiesToastAccountsIM
        } else if (!account.isRegistered && conversationData.isSmsType) {
            getSMSIMPresenceErrorMsg()
        } else if (conversationData.isImType && account.type != EAccountType.Xmpp && !account.getBool(
                EAccountSetting.IsIMPresence
            )
        ) {
            R.string.tIMAndPresenceDisabledForThisAccount
        } else if (conversationData.isSmsType && !account.getBool(EAccountSetting.IsSMS)) {
            R.string.tSmsDisabledForThisAccount
        } else if (conversationData.isChatRoom && !chatApi.isServiceAvailable(
                ImpsUtils.getUserAtDomainForAccount(
                    account
                )
            )
        ) {
            R.string.tChatRoomServiceNotReady
        } else if (conversationData.isChatRoom && conversationData.isLeft) {
            R.string.tUserLeftChatRoom
        } else {
            0// no error message, messages can be sent
        })
    }

    private fun prepareConversationByParticipants(bundle: Bundle): Boolean {
        // A bundle without CONVERSATION_TYPE is treated as XMPP.
        val type =
            bundle.getInt("CONVERSATION_TYPE", ImConversationData.TYPE_XMPP)

        if (type == ImConversationData.TYPE_XMPP || type == ImConversationData.TYPE_GROUP_CHAT || type == ImConversationData.TYPE_SIP) {
            val participants = bundle.getStringArrayList("BUDDY_IDS")
            conversationData.createConversation(participants, type)
            // Returns false only when a non-empty participant set fails to initialise. An empty
            // set still counts as prepared.
            if (!conversationData.participantSet.isEmpty() && !chatApi.initImConversation(conversationData.participantSet)) {
                Log.e(TAG, "Unable to init conversation")
                return false
            }
        } else if (type == ImConversationData.TYPE_SMS) {
            val acctId = bundle.getString("KEY_ACCOUNT")
            val account = mControllers.accounts.getAccount(acctId)
            var smsNumber = ""
            // RAW_SMS_NUMBERS takes precedence over SMS_NUMBERS, and only the first number in
            // either list is used.
            if (bundle.containsKey("RAW_SMS_NUMBERS")) {
                val phoneNumberList =
                    bundle.getParcelableArrayList<PhoneNumber>("RAW_SMS_NUMBERS")
                if (phoneNumberList == null || phoneNumberList.isEmpty()) {
                    CrashInDebug.with(TAG, "phoneNumberList is $phoneNumberList")
                    return false
                }
                smsNumber = ImpsUtils.getSanitizedSMSNumber(phoneNumberList[0], account)
            } else if (bundle.containsKey("SMS_NUMBERS")) {
                val smsNumbers = bundle.getStringArrayList("SMS_NUMBERS")
                if (smsNumbers == null || smsNumbers.isEmpty()) {
                    CrashInDebug.with(TAG, "smsNumbers is $smsNumbers")
                    return false
                }
                smsNumber = smsNumbers[0]
            }

            if (TextUtils.isEmpty(smsNumber)) {
                return false
            }

            // A bare number gets the account's Domain setting appended; for example "1234" becomes
            // "1234@" followed by that domain. An address that already holds "@" is kept as given.
            if (!smsNumber.contains("@")) {
                val domain = account.getSettingValue(EAccountSetting.Domain)
                smsNumber = "%s@%s".format(smsNumber, domain)
            }

            val newBuddyKey: String =
                BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, ImpsUtils.getUserAtDomainForAccount(account), smsNumber)
            conversationData.createConversation(newBuddyKey, type)
            chatApi.initSMSConversation(conversationData.participantSet)
        } else if (type == ImConversationData.TYPE_SMS_API) {
            val acctId = bundle.getString("KEY_ACCOUNT")
            val account = mControllers.accounts.getAccount(acctId)
            var smsNumber = ""
            if (bundle.containsKey("RAW_SMS_NUMBERS")) {
                val phoneNumberList =
                    bundle.getParcelableArrayList<PhoneNumber>("RAW_SMS_NUMBERS")
                if (phoneNumberList == null || phoneNumberList.isEmpty()) {
                    return false
                }
                smsNumber = ImpsUtils.getSanitizedSMSNumber(phoneNumberList[0], account)
            } else if (bundle.containsKey("SMS_NUMBERS")) {
                val smsNumbers = bundle.getStringArrayList("SMS_NUMBERS")
                if (smsNumbers == null || smsNumbers.isEmpty()) {
                    CrashInDebug.with(TAG, "smsNumbers is $smsNumbers")
                    return false
                }
                smsNumber = smsNumbers[0].toString()
            }

            if (TextUtils.isEmpty(smsNumber)) {
                return false
            }

            val newBuddyKey: String =
                BuddyKeyUtils.getNewBuddyKey(EAccountType.SmsApi, ImpsUtils.getUserAtDomainForAccount(account), smsNumber)
            conversationData.createConversation(newBuddyKey, type)
            chatApi.initSMSConversation(conversationData.participantSet)
        }
        // Any type other than the five handled above falls through to here and counts as prepared.
        return true
    }

    val isHardwiredSession: Boolean
        get() {
            if (mControllers.settings.getBool(ESetting.FeatureX)) {
                conversationData.account?.let {
                    val boolSettingValue = it.getAccountSettings().get(EAccountSetting.Hardwired)
                }
            }
            return false
        }

    /**
     * Unsent text is stored per conversation id, so before the conversation exists this returns ""
     * and the setter below does nothing.
     */
    fun getLastUnsentMessage(): String {
        if (conversationData.isCreated) {
            return imData.getUnsentText(conversationData.id)
        }
        return ""
    }

    fun setLastUnsentMessage(msg: String) {
        if (conversationData.isCreated) {
            imData.setUnsentText(conversationData.id, msg)
        }
    }

    /**
     * Example: 45 typed symbols give "45 / " followed by GlobalConstants.SMS_MAX_MESSAGE.
     */
    fun getSMSCounterValue(symbols: Int): String {
        return symbols.toString() + " / " + GlobalConstants.SMS_MAX_MESSAGE
    }

    /**
     * Typing state is sent only once the conversation exists.
     */
    fun sendTypingNotification(typing: Boolean) {
        if (conversationData.isCreated) {
            chatApi.setComposingMessage(conversationData.id, typing)
        }
    }

    fun getMessageMaxLength() : Int {
        return GlobalConstants.MAX_IM_MESSAGE_LENGTH
    }

    /**
     * False when the bundle has no CONVERSATION_ID.
     */
    fun isSameId(temp: Bundle): Boolean {
        return (temp.containsKey("CONVERSATION_ID") && temp.getLong(
            "CONVERSATION_ID"
        ) == conversationData.id)
    }

    /**
     * The counter shows only for created SMS conversations while the SMS composition limit feature
     * is on.
     */
    fun showCounterVisibility(): Boolean {
        return (conversationData.isCreated && conversationData.isSmsType && mControllers.settings.getBool(
            ESetting.FeatureLimitSMSCompositionLength
        ))
    }

    /**
     * SIP conversations and any conversation while persistent chat rooms are enabled never
     * qualify. An XMPP one-to-one chat needs a group-chat-capable buddy. A group chat needs an
     * active room and fewer than 10 participants: with 9 it returns true, with 10 it returns
     * false.
     */
    fun canAddMoreParticipants(): Boolean {
        val account = conversationData.account
        val type = conversationData.type
        return (conversationData.isCreated && account != null && account.isRegistered && type != ImConversationData.TYPE_SIP
                && (type == ImConversationData.TYPE_XMPP && chatApi.isGroupChatCapable(
                    conversationData.participantSet.firstParticipantKey
                ) && !isChatRoomEnabled
                        || type == ImConversationData.TYPE_GROUP_CHAT && conversationData.participantSet.size() < 10 && !isChatRoomEnabled && chatApi.isActive(
                    conversationData.id
                )))
    }

    /**
     * Requires a created conversation, at least one active SIP account, and neither a group,
     * collab nor chat room. XMPP chats can call only when the buddy's vCard has a softphone or a
     * non-empty phone list; SIP and SMS chats can always call.
     */
    open fun canCall(): Boolean {
        val activeAccounts = mControllers.accounts.getActiveAccounts(EAccountType.Sip)
        if (conversationData.isCreated && activeAccounts != null && !activeAccounts.isEmpty() && !conversationData.isGroupChat && !conversationData.isCollab && !conversationData.isChatRoom) {
            if (conversationData.isXMPPType) {
                val firstParticipant = conversationData.firstParticipant
                if (firstParticipant != null) {
                    val xmpp = firstParticipant as XmppBuddy
                    return (xmpp.vCard != null && (!TextUtils.isEmpty(xmpp.vCard.softphone) || xmpp.vCard.phoneList != null && !xmpp.vCard.phoneList
                        .isEmpty()))
                }
            } else {
                return true
            }
        }
        return false
    }

    fun collabEnabled(): Boolean {
        return mControllers.collaboration.isCollabAvailable()
    }

    /**
     * True only for a created conversation whose account is enabled and registered and that allows
     * its kind of traffic: IM through an XMPP account or the IsIMPresence setting, or SMS through
     * IsSMS.
     */
    fun cannedEnabled(): Boolean {
        if (!conversationData.isCreated) {
            return false
        }

        val account = conversationData.account
        if (account != null) {
            val imEnabled =
                conversationData.isImType && (account.type == EAccountType.Xmpp || account.getBool(
                    EAccountSetting.IsIMPresence
                ))
            val smsEnabled = conversationData.isSmsType && account.getBool(EAccountSetting.IsSMS)

            return (account.isEnabled && account.isRegistered && (imEnabled || smsEnabled))
        }

        return false
    }

    fun isDeleteMenuItemVisible(): Boolean {
        return conversationData.isCreated
    }

    fun canSaveBuddy(): Boolean {
        // Only one-to-one, non-SMS conversations without a resolved first participant reach the
        // account checks. After that, a registered account with IM presence, or any XMPP account,
        // allows saving.
        if (conversationData.isGroupChat || conversationData.isChatRoom || conversationData.isCollab || conversationData.firstParticipant != null) {
            return false
        }

        if (conversationData.isSmsType) {
            return false
        }

        var account = conversationData.account
        if (account == null || !account.isRegistered) {
            return false
        }

        account = conversationData.account
        return account != null && account.getBool(EAccountSetting.IsIMPresence) || conversationData.account?.type == EAccountType.Xmpp
    }

    fun handleSaveBuddy() {
        // While own presence is offline, XMPP buddies cannot be added, and an empty participant
        // set cannot be saved; both cases only show a toast.
        val presence = mControllers.presence.presence
        if (presence != null && presence.isStatusOffline && conversationData.account?.type == EAccountType.Xmpp) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
            return
        }
        if (conversationData.participantSet.isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
            return
        }

        val b = android.os.Bundle()
        val participant: Participant = conversationData.participantSet.list[0]

        val curAccount = conversationData.account
        if (curAccount != null) {
            b.putString(
                "ACCOUNT_NICKNAME",
                curAccount.getStr(EAccountSetting.Nickname)
            )
        }

        // A SIP participant opens the contact editor in add mode, with the conversation's display
        // name; an XMPP participant opens the add-buddy screen. Participants of any other type
        // fire nothing.
        if (participant.getType() == Participant.EParticipantType.SIP) {
            // Creating a new softphone buddy
            b.putSerializable("SCREEN_ACTION", "ACTION_ADD")
            b.putSerializable(
                "CONTACT_TYPE",
                GlobalConstants.EContactsFilterType.BUDDIES
            )
            b.putString(
                "CONTACT_PHONE_NUMBER",
                participant.getRemoteAddress()
            )
            b.putInt(
                "PHONE_TYPE",
                -999
            )
            var dispName: String? = null
            if (conversationData.imConversationData != null) {
                dispName = conversationData.imConversationData!!.getDisplayName()
            }
            b.putString("KEY_DISPLAY_NAME", dispName)

            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
        } else if (participant.getType() == Participant.EParticipantType.XMPP) {
            // Creating a new XMPP buddy
            b.putString("KEY_PHONE_NUMBER", participant.getRemoteAddress())
            if (curAccount != null) {
                b.putString(
                    "KEY_ACCOUNT_NICKNAME",
                    curAccount.getStr(EAccountSetting.Nickname)
                )
            }

            firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, b)
        }
    }

    fun canSaveContact(): Boolean {
        return (conversationData.isSmsType && contact == null)
    }

    /**
     * Only a SIP first participant can be added to an existing entry, and only when it could also
     * be saved as a buddy or as a contact.
     */
    fun canAddToExisting(): Boolean {
        val participants = conversationData.participantSet.list
        if (participants.isEmpty()) {
            return false
        }

        val firstParticipant = participants[0]

        return (firstParticipant != null && firstParticipant.type == Participant.EParticipantType.SIP
                && (canSaveBuddy() || canSaveContact()))
    }

    /**
     * Runs only for SMS conversations; getPhoneTypeForContacts picks the phone type from the shape
     * of the address.
     */
    fun handleSaveContact() {
        //save contact
        val p: Participant? = conversationData.participantSet.list[0]
        if (p != null && conversationData.isSmsType) {
            val b = android.os.Bundle(4)

            b.putSerializable("SCREEN_ACTION", "ACTION_ADD")
            b.putSerializable(
                "CONTACT_TYPE",
                GlobalConstants.EContactsFilterType.CONTACTS
            )
            b.putString("CONTACT_PHONE_NUMBER", p.getRemoteAddress())
            b.putInt(
                "PHONE_TYPE",
                getPhoneTypeForContacts(p.getRemoteAddress())
            )

            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
        }
    }

    /**
     * The account is found from the participant's user@domain and the contact editor opens in edit
     * mode for the given contact id.
     */
    fun handleAddToExisting(contactId: String) {
        val p: Participant? = conversationData.participantSet.list[0]
        if (p != null && p.type == Participant.EParticipantType.SIP) {
            val b = android.os.Bundle(7)

            val account = Controllers.get().accounts.getAccountForUserAtDomain(
                p.getAccount(), EAccountType.Sip
            )
            if (account != null)
                b.putString("ACCOUNT_NICKNAME", account.getStr(EAccountSetting.Nickname))
            b.putSerializable("SCREEN_ACTION", "ACTION_EDIT")
            b.putString("CONTACT_ID", contactId)
            b.putSerializable(
                "CONTACT_TYPE",
                GlobalConstants.EContactsFilterType.BUDDIES
            )
            b.putString("CONTACT_PHONE_NUMBER", p.remoteAddress)
            b.putInt(
                "PHONE_TYPE",
                -999
            )

            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
        }
    }

    private fun getPhoneTypeForContacts(phoneNumber: String): Int {
        // Non-numeric addresses get the softphone type only when that type is enabled; all others
        // get the mobile type.
        return if (mControllers.settings.getBool(ESetting.HaveSoftphoneType) &&
            !Validator.isNumeric(phoneNumber)
        ) -999
        else ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
    }

    /**
     * Group chats have no single participant bundle. IM chats use the first participant, while SMS
     * chats use the matched local contact, and get null if there is none.
     */
    fun getParticipantBundle(): Bundle? {
        if (conversationData.isGroupChat)
            return null

        if (conversationData.isImType) {
            return conversationData.getFirstParticipant()?.toBundle()
        }

        return if (contact != null) getContactBundle(contact) else null
    }

    private fun getContactBundle(contact: Contact?): android.os.Bundle {
        val b = Bundle()
        b.putSerializable(
            "CONTACT_TYPE",
            GlobalConstants.EContactsFilterType.BUDDIES
        )
        b.putString(
            "CONTACT_SUB_TYPE",
            "SIP"
        )
        b.putString("CONTACT_ID", contact?.getId())

        return b
    }

    fun getParticipantList(): java.util.ArrayList<String> {
        return java.util.ArrayList(conversationData.participantSet.getSetOfBuddyKeys())
    }

    fun getAllChatRoomMembers(): Set<String> {
        return conversationData.getAllChatRoomMembers()
    }

    fun call() {
        // With provisioning on, calls are refused while not logged in; canCall then repeats the
        // account and conversation checks.
        if (mControllers.settings.getBool(ESetting.FeatureProvisioning)) {
            val loginState = mControllers.provisioning.getLoginState()
            if (!EProvisioningState.LoggedIn.equals(loginState)) {
                Log.w(TAG, "call - Trying to call when logged out")
                return
            }
        }

        if (!canCall()) {
            Log.w(TAG, "call - Trying to call with no registered accounts")
            return
        }

        // SIP and SMS conversations dial the participant's number, and XMPP conversations go
        // through the buddy's vCard; any other type does nothing.
        if (conversationData.isSipType || conversationData.isSmsType) {
            callSipNumber()
        } else if (conversationData.type == ImConversationData.TYPE_XMPP) {
            callXmppBuddy()
        }
    }

    open fun callSipNumber() {
        // An empty participant key or an empty caller nickname stops the call before it is
        // reported or placed.
        val partiKey = conversationData.participantSet.firstParticipantKey
        if (TextUtils.isEmpty(partiKey)) {
            return
        }

        val prefImAccount: Account?
        val theirNumber = BuddyKeyUtils.getImAdressFromNewBuddyKey(partiKey)
        val theirName = conversationData.conversationTitle
        val myName: String?

        prefImAccount = if (getConversationType() == ImConversationData.TYPE_SMS_API) {
            Controllers.get().accounts.primaryAccount
        } else {
            conversationData.account
        }
        val acc: Account? = prefImAccount ?: Controllers.get().accounts.primaryAccount
        myName = acc?.getStr(EAccountSetting.Nickname)
        if (TextUtils.isEmpty(myName)) {
            return
        }

        BIAnalytics.get().reportUIClick("dial-from-IM")

        if (!mControllers.phone.call(
                theirNumber,
                myName,
                theirName,
                CallData.ECallType.Generic
            )
        ) {

            // A failed call reports the phone controller's last error, if there is one, to the
            // view.
            val lastError = mControllers.phone.getLastError()
            if (lastError != null) {
                firePresenterEvent(Events.ON_IM_ERROR, lastError)
            }
        }
    }

    private fun callXmppBuddy() {
        // No number only logs, one number is dialled directly, and several numbers are left to the
        // view to choose from through SHOW_NUMBER_CHOOSER_4CALL.
        val phoneList = getPhoneListForBuddy()
        if (phoneList.isEmpty()) {
            Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
        } else if (phoneList.size == 1) {
            callXmppNumber(phoneList[0])
        } else if (phoneList.size > 1) {
            firePresenterEvent(Events.SHOW_NUMBER_CHOOSER_4CALL)
        }
    }

    /**
     * Example: a vCard with two phone numbers and a softphone gives three entries, the softphone
     * last, as a preferred voice number.
     */
    fun getPhoneListForBuddy(): MutableList<VCard.PhoneNumberType> {
        var list: MutableList<VCard.PhoneNumberType> = ArrayList()

        val participant = conversationData.firstParticipant
        if (participant != null) {
            try {
                val xmpp = participant as XmppBuddy
                // A copy of the vCard's list is used, so the added softphone entry stays out of the
                // vCard. A missing vCard yields an empty list through the caught
                // NullPointerException.
                list = ArrayList(xmpp.vCard.phoneList)
                if (!TextUtils.isEmpty(xmpp.vCard.softphone)) {
                    val softphone = xmpp.vCard.PhoneNumberType()
                    softphone.number = xmpp.vCard.softphone
                    softphone.phoneType = VCard.EPhoneType.Voice
                    softphone.isPreferred = true
                    list.add(softphone)
                }
            } catch (ex: NullPointerException) {
            }
        }
        return list
    }

    /**
     * Always calls from the primary account, whichever account the conversation uses; a
     * participant without a display name is called with an empty name.
     */
    fun callXmppNumber(numberWrapper: VCard.PhoneNumberType) {
        val fromAccount = mControllers.accounts.primaryAccount
        val fromName = fromAccount?.getStr(EAccountSetting.Nickname)
        var toName = ""
        val participant = conversationData.firstParticipant
        if (participant != null) toName = participant.getDisplayName() ?: ""

        mControllers.phone.call(
            numberWrapper.number,
            fromName,
            toName,
            CallData.ECallType.Generic
        )
    }

    /**
     * IM conversations and chat rooms close when ImPresence is off, and SMS conversations close
     * when Sms is off.
     */
    internal fun validateConversation() {
        if (conversationData.isImType || conversationData.isChatRoom) {
            if (!mControllers.settings.getBool(ESetting.ImPresence)) {
                cleanAndGoUp()
                return
            }
        }

        if (conversationData.isSmsType) {
            if (!mControllers.settings.getBool(ESetting.Sms)) {
                cleanAndGoUp()
            }
        }
    }

    fun deleteSelectedMessages() {
        // Selected file transfers are rejected before the messages are deleted; the success toast
        // is shown in every case.
        dataProvider.getSelectedFileTransferMessages()
            .forEach { item -> chatApi.rejectMessage(item) }
        dataProvider.deleteSelectedMessages()
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess))
    }

    fun handleDeleteConversation() {
        // Runs on a light worker thread and does nothing for an uncreated conversation. Typing is
        // stopped and unsent text cleared while the conversation id is still valid; the
        // conversation and any chat room are then removed before the screen closes.
        offloadLightWork(Runnable {
            if (conversationData.isCreated) {
                sendTypingNotification(false)
                setLastUnsentMessage("")
                val imConversationData = conversationData.imConversationData
                if (imConversationData != null)
                    imData.removeConversation(imConversationData)
                val chatRoom = conversationData.chatRoom
                if (chatRoom != null) {
                    chatApi.chatRoomApi.deleteRoom(chatRoom)
                }
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))

                cleanAndGoUp()
            }
        })
    }

    fun forwardSelectedMessagesTo(buddyList: java.util.ArrayList<String>) {
        offloadLightWork(Runnable {
            // The whole forward is refused if any key belongs to no account.
            if (!isBuddyListValid(buddyList)) {
                firePresenterEvent(Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
            } else {
                // The bundle uses the keys that initConversation and
                // prepareConversationByParticipants read: BUDDY_IDS, FILES_TO_SEND, INPUT_TEXT and
                // CONVERSATION_TYPE.
                val paths = dataProvider.getSelectedFileTransferMessages()
                    .filter { item -> item.isTransferValidForForwarding() }
                    .map { item -> item.getFilePath() }// messages that are not valid file transfers are not forwarded as file transfers
                var selectedMessagesAsString = dataProvider.getSelectedMessagesAsString()
                val b = Bundle()
                b.putStringArrayList("BUDDY_IDS", buddyList)
                if (paths.isNotEmpty()) b.putStringArray(
                    "FILES_TO_SEND",
                    paths.toTypedArray()
                )
                // Text longer than getMessageMaxLength is cut to that length, and a toast tells
                // the user.
                if (selectedMessagesAsString.length > getMessageMaxLength()) {
                    selectedMessagesAsString =
                        SdkStringCutter.truncate(selectedMessagesAsString, getMessageMaxLength())
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tMaxMeassage)
                }

                val convType: Int
                // Examples: two or more keys give a group chat; one SIP key gives SIP; one SMSAPI
                // key gives SMS_API; one key of any other type, or an empty list, gives XMPP.
                if (buddyList.isEmpty()) convType = ImConversationData.TYPE_XMPP
                else if (buddyList.size > 1) convType = ImConversationData.TYPE_GROUP_CHAT else {
                    val participant = Participant(buddyList[0])
                    if (participant.type == Participant.EParticipantType.SIP) convType =
                        ImConversationData.TYPE_SIP else if (participant.type == Participant.EParticipantType.SMSAPI) convType =
                        ImConversationData.TYPE_SMS_API else convType = ImConversationData.TYPE_XMPP
                }
                if (!selectedMessagesAsString.isNullOrBlank()) { // don't send Empty messages!
                    b.putString("INPUT_TEXT", selectedMessagesAsString)
                }
                b.putInt("CONVERSATION_TYPE", convType)
                firePresenterEvent(
                    Events.FORWARD_MESSAGES,
                    b
                )
            }
        })
    }

    /**
     * An empty list passes, since no item is found.
     */
    private fun isBuddyListValid(buddyList: java.util.ArrayList<String>): Boolean {
        return buddyList.find { item -> BuddyKeyUtils.getAccountFromNewBuddyKey(item) == "NO_ACCOUNT_ID" } == null
    }

    fun forwardSMSTo(phoneNumberList: java.util.ArrayList<PhoneNumber>) {
        offloadLightWork(Runnable {
            var fromAccount: Account? = null
            // A sender account is chosen only when exactly one active SIP account has SMS enabled;
            // with none or several, the selection is cleared and a toast is shown.
            val smsAccounts =
                mControllers.accounts.getActiveAccountsWithEnabledSMS(EAccountType.Sip)
            if (smsAccounts.size == 1) {
                fromAccount = smsAccounts[0]
            }
            if (fromAccount == null) {
                firePresenterEvent(Events.CLEAR_SELECTION)
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
            } else {
                val message = dataProvider.getSelectedMessagesAsString()
                val b = Bundle()
                if (fromAccount.type == EAccountType.SmsApi) {
                    b.putInt(
                        "CONVERSATION_TYPE",
                        ImConversationData.TYPE_SMS_API
                    )
                } else {
                    b.putInt("CONVERSATION_TYPE", ImConversationData.TYPE_SMS)
                }
                // The account nickname goes under KEY_ACCOUNT, which
                // prepareConversationByParticipants passes to getAccount.
                b.putString("KEY_ACCOUNT", fromAccount.getStr(EAccountSetting.Nickname))
                b.putParcelableArrayList(
                    "RAW_SMS_NUMBERS",
                    phoneNumberList
                )
                b.putString("INPUT_TEXT", message)

                firePresenterEvent(Events.FORWARD_MESSAGES, b)
            }
        })
    }

    fun addParticipants(participants: java.util.ArrayList<String>) {
        // Goes through canAddMoreParticipants, so every rule there also limits this call.
        if (!canAddMoreParticipants()) {
            firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed)
            return
        }
        // The set is copied, so the current conversation's participants stay unchanged when a new
        // group is started.
        val participantsSet = ParticipantsSet(conversationData.participantSet)
        for (buddyKey in participants) {
            participantsSet.add(Participant(buddyKey))
        }
        // A one-to-one chat cannot grow in place: a new group conversation is started with the old
        // and the new participants together, while an existing group adds them directly.
        if (!conversationData.isGroupChat) {
            val b = Bundle()
            b.putInt("CONVERSATION_TYPE", ImConversationData.TYPE_GROUP_CHAT)
            b.putStringArrayList(
                "BUDDY_IDS",
                java.util.ArrayList(participantsSet.setOfBuddyKeys)
            )
            firePresenterEvent(Events.START_CONVERSATION, b)
        } else { // add buddies to existing group
            chatApi.addParticipants(conversationData.imConversationData, participantsSet)
        }
    }

    fun remoteSyncEnabled(): Boolean {
        // True only for created XMPP conversations whose account has remote sync enabled.
        return conversationData.isCreated && conversationData.type == ImConversationData.TYPE_XMPP && RemoteSyncUtil.remoteSyncEnabled(
            conversationData.account
        )
    }

    private fun cleanAndGoUp() {
        // Clearing the conversation makes isCreated false for every later callback, so none of
        // them act on the closed conversation; filterableDataProvider is not cleaned here.
        conversationData.setConversation(null)
        dataProvider.clean()
        Log.getCallerStackStr(20)
        firePresenterEvent(Events.GO_UP)
    }

    // ISettingsObserver
    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>?) {
        // Only one branch runs per call, chosen by which setting changed and the conversation
        // type; a setting that is turned back on changes nothing here.
        if (conversationData.isCreated && changedSettings != null) {
            if (changedSettings.contains(ESetting.ImPresence) && conversationData.isImType) {
                if (!mControllers.settings.getBool(ESetting.ImPresence)) {
                    cleanAndGoUp()
                }
            } else if (changedSettings.contains(ESetting.Sms) && conversationData.isSmsType) {
                if (!mControllers.settings.getBool(ESetting.Sms)) {
                    cleanAndGoUp()
                }
            }
        }
    }

    // IPresenceCtrlObserver
    override fun onPresenceUpdate(
        currentStatus: OwnPresence,
        oldStatus: OwnPresence?
    ) {
    }

    override fun onAccountStatusChanged(acct: Account?, changed: Boolean) {
        // Any account status change asks the view to refresh what depends on accounts, whichever
        // account it was.
        firePresenterEvent(Events.ACCOUNTS_CHANGED)
    }

    override fun onRemoteEndPresenceChanged(
        accId: String?, sipUri: String?,
        status: EPresenceStatus?, msg: String?
    ) {
        if (conversationData.isCreated) {
            // Presence changes matter only for the conversation's own participants; group chats
            // refresh the participants bar, and others the action bar.
            if (conversationData.participantSet.containsRemoteAddress(sipUri)) {
                firePresenterEvent(if (isGroupChat) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
            }
        }
    }

    override fun onOwnerChanged() {
        TODO("not implemented")
    }

    override fun onSubscriptionRequest() {
    }

    // IAccountsCtrlObserver
    override fun onPrimaryAccountChanged(primaryAccount: Account?) {
    }

    override fun onAccountsChanged(aChangeInfo: AccountsChangeInfo?) {
        firePresenterEvent(Events.ACCOUNTS_CHANGED)
    }

    override fun onAccountVMNumberChanged(vmInfo: VoiceMail?) {
    }

    override fun onBuddyRequestNumberChanged(newRequestCount: Int, oldRequestCount: Int) {
    }

    // INetworkObserver
    override fun onNetworkConnected(
        eNetworkType: INetworkObserver.ENetworkType?,
        mobileType: INetworkObserver.EMobileType?
    ) {
        // Connection changes in either direction only make the menu be rebuilt.
        firePresenterEvent(Events.INVALIDATE_MENU)
    }

    override fun onNetworkDisconnected() {
        firePresenterEvent(Events.INVALIDATE_MENU)
    }

    override fun onPhoneStateChanged(status: INetworkObserver.EPhoneMonitoring?) {
    }

    override fun onServiceConnectionStatusChanged(connected: Boolean) {
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        // Only the top recognition result is added.
        if (requestCode == GlobalConstants.INTENT_CODE_VOICE_INPUT_IM && resultCode == Activity.RESULT_OK) {
            val result = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (result != null && result.size > 0) {
                Log.d(TAG, "Voice Input got this: " + result[0])
                firePresenterEvent(Events.ADD_MESSAGE_WORD, result[0])
            }
        }
    }

    /**
     * Needs at least one installed activity for ACTION_RECOGNIZE_SPEECH, and the voice input
     * feature setting turned on.
     */
    val isVoiceInputEnabled: Boolean
    get() {
        return context.packageManager.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size > 0 && mControllers.settings.getBool(
            ESetting.FeatureVoiceInput
        )
    }

    fun hasParticipants(): Boolean {
        return !conversationData.participantSet.isEmpty()
    }

    /**
     * Example: participants A and B give the localized "to" text, two spaces, a chip " A ", two
     * spaces and a chip " B ". A chip uses the active colour only when both the participant and
     * the conversation are active.
     */
    val participantsText: CharSequence
        get() {
            val ssb = SpannableStringBuilder(context.getString(R.string.tTo))
            val participants = conversationData.participantSet.list
            for (participant in participants) {
                val wholeMention = participant.displayName
                val spannableString =
                    SpannableString(" $wholeMention ")
                val backgroundColor = if (conversationData.isParticipantActive(participant) && conversationData.isActive)
                    R.color.participant_background_active_color
                else
                    R.color.participant_background_inactive_color
                spannableString.setSpan(
                    RoundedBackgroundSpan(
                        context,
                        backgroundColor,
                        R.color.black
                    ),
                    0,
                    spannableString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                ssb.append("  ").append(spannableString)
            }
            return ssb
        }

    val participantNames: String
        get() = conversationData.participantSet.getShortParticipantList(context)

    /**
     * Logs on every access, which happens often because several checks read it.
     */
    val isCollab: Boolean
        get() {
            Log.d(TAG, "isCollab: " + (conversationData.type == ImConversationData.TYPE_COLLAB) )
            return conversationData.type == ImConversationData.TYPE_COLLAB
        }

    fun shouldParseHyperlinks(): Boolean {
        return mControllers.settings.getBool(ESetting.ImHyperlinkPreview)
    }

    /**
     * A null array does nothing. Sending runs on a heavy worker thread, and a failure shows a
     * toast by resource id.
     */
    fun sendImages(selectedImages: Array<String>?) {
        selectedImages?.let { it ->
            offloadHeavyWork(Runnable {
                val success = chatApi.sendImages(it, conversationData.id)
                if (success == false){
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tSendFileUnable)
                }
            })
        }
    }

    /**
     * Only one-to-one XMPP chats that are not collab can transfer files, and only while the
     * feature setting is on.
     */
    fun isFileTransferEnabled(): Boolean {
        return conversationData.isXMPPType && !conversationData.isGroupChat && !conversationData.isCollab && mControllers.settings.getBool(
            ESetting.FeatureFileTransfer
        )
    }

    /**
     * Chat rooms start hosting from the room, and do nothing when no room is loaded; other
     * conversations start from their conversation data.
     */
    fun startHostWithParticipantInvite() {
        if (isChatRoom) {
            val chatRoom = conversationData.chatRoom
            if (chatRoom != null) {
                mControllers.collaboration.startHostFromChatRoom(chatRoom)
            }
        } else {
            mControllers.collaboration.startHostFromChat(conversationData.imConversationData)
        }

    }

    fun isConferenceLive(): Boolean {
        return mControllers.collaboration.isConferenceLive()
    }

    fun isConferenceHosted(): Boolean {
        return ParticipantManager.isCurrentUserModerator()
    }

    /**
     * Same room-or-chat choice as startHostWithParticipantInvite, for fetching the conference
     * invite.
     */
    fun inviteParticipantToJoinConf() {
        if (isChatRoom) {
            val chatRoom = conversationData.chatRoom
            if (chatRoom != null) {
                mControllers.collaboration.fetchConferenceInviteFromChatRoom(chatRoom)
            }
        } else {
            mControllers.collaboration.fetchConferenceInviteFromChat(conversationData.imConversationData)
        }
    }

    /**
     * Same flow as sendImages, except that the failure toast passes the resolved string.
     */
    fun sendFiles(selectedFiles: Array<String>?) {
        selectedFiles?.let { it ->
            offloadHeavyWork(Runnable {
               if (!chatApi.sendFiles(it, conversationData.id)) {
                   firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSendFileUnable))
               }
            })
        }
    }

    override fun onListLoaded(itemsCount: Int) {
        // Republishing once loading ends lets the empty-list check in publishActiveConversation
        // decide with the list loaded.
        publishActiveConversation()
    }

    override fun onListLoading() {
        //do nothing
    }

    val isChatRoom: Boolean
        get() = conversationData.isChatRoom

    val isPrivateChatRoom: Boolean
        get() = conversationData.isPrivateChatRoom

    /**
     * The selected text is built on a light worker thread and handed to the view for the
     * clipboard.
     */
    fun prepareSelectedMessagesForCopying() {
        offloadLightWork(Runnable {
            firePresenterEvent(Events.SEND_TO_CLIPBOARD, dataProvider.getSelectedMessagesAsString())
        })
    }

    fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
        // Accepting an incoming file needs the storage write permission; if it is refused, the
        // transfer is rejected.
        mLazy.permissionHelper.executeDependingOnPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            { dataProvider.accept(messageListItemData) },
            { dataProvider.reject(messageListItemData) },
            PermissionRequestCode.CP_PERMISSION_WRITE_EXTERNAL_STORAGE_CONV_SCREEN_INCOMING_FILE,
            getString(R.string.tFileWritePermissionRequestExplanation))
    }

    /**
     * A wifi-only registration without WiFi gets the more specific message; every other case gets
     * the general SMS-and-IM message.
     */
    fun getSMSIMPresenceErrorMsg(): Int {
        return if (isWifiOnlyRegistration() && noWiFiConnectivity())
            R.string.tNotConnectedToWiFi
        else
            R.string.tSMSandIMDisabled
    }

    val isChatRoomEnabled: Boolean
        get() = Controllers.get().settings.getBool(ESetting.FeaturePersistentChatRooms)


    /**
     * Returns the controller's own buddy data for the conversation's account, which may be null.
     */
    fun getSelfInfo(): Buddy? {
        return Controllers.get().buddy.getSelfInfo(conversationData.account)
    }

}
