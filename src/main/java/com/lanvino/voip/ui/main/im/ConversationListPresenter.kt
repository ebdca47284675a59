/*
 * Drives the conversation list screen. One ConversationListDataProvider holds the rows. The
 * presenter refilters it whenever IM data, chat rooms or a buddy's presence change, and turns each
 * finished load into a SESSIONS_UPDATED event. Row actions take a list position, find the row
 * through itemAt, and either act through the IM controllers or build an argument bundle and fire
 * it as a navigation event. onCreate attaches the observers and subscriptions that onDestroy
 * detaches and disposes, and the SMS tab's visibility is pushed into a subject on creation and on
 * every account or settings change.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.provider.ContactsContract

import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.accounts.AccountsChangeInfo
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.accounts.VoiceMail
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.IChatApi
import com.lanvino.common.controller.im.refactoring.IImData
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.presence.IPresenceCtrlObserver
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Validator
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.ConversationListDataProvider.FilterType

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.EnumSet

/**
 * Presenter of the conversation list: the IM, SMS and chat room tabs over one data provider, the
 * row actions, the new conversation flows and the own presence icon.
 */
open class ConversationListPresenter : AbstractPresenter(), IFilterableDataProvider.DataProviderListener,
        IPresenceCtrlObserver, IAccountsCtrlObserver, ISettingsObserver {

    companion object {
        /**
         * Log tag for errors from the Rx subscriptions.
         */
        private const val TAG = "ConversationListPresenter"
    }

    /**
     * Event types fired to the subscribed screen. The navigation events carry a Bundle as data,
     * and SHOW_TOAST and SHOW_ERROR carry the message string.
     */
    enum class Events : IPresenterEventTypeEnum {
        FILTER_TYPE_CHANGED,
        MESSAGE_RECEIVED,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        GO_TO_SESSION_DETAILS,
        GO_TO_CONTACT_EDIT_SCREEN,
        OPEN_PRESENCE_CHANGE_SCR,
        PRESENCE_UPDATE,
        SESSIONS_UPDATED,
        SHOW_CONTACT_SELECTOR,
        SHOW_TOAST,
        SHOW_XMPP_BUDDY_DISPLAY,
        SHOW_CONTACT_DISPLAY,
        SHOW_ERROR;

        override fun getType(): IPresenterEventTypeEnum {
            return this
        }
    }

    /**
     * Both controller accessors read mControllers on each use instead of storing the objects.
     */
    private val imData: IImData
        get() = mControllers.im.imData

    private val chatApi: IChatApi
        get() = mControllers.im.chatApi

    /**
     * Serves all three tabs and searches; onDestroy cleans it.
     */
    val dataProvider = ConversationListDataProvider(mControllers.im.imData, context)

    /**
     * Holds the two subscriptions from onCreate and any contact lookups started by
     * viewContactForSession. Once onDestroy disposes it, anything added later is disposed at once.
     */
    private val disposables = CompositeDisposable()
    /**
     * Replays the latest SMS tab visibility to each new subscriber. It holds no value until
     * onCreate seeds it.
     */
    private val smsTabVisible = BehaviorSubject.create<Boolean>()
    /**
     * The settings that decide which tabs exist; changes to them arrive in onSettingsChanged.
     */
    private val observedSettings = EnumSet.of(ESetting.ImPresence, ESetting.Sms, ESetting.FeaturePersistentChatRooms)

    /** the SMS account chosen when there are several */
    private var selectedSmsAccount: Account? = null
    /**
     * Set by updateLastVisibleItem; it is -1 until the screen reports a position.
     */
    private var lastVisibleItem = -1

    var currentFilterType: FilterType
        get() = dataProvider.filterType
        set(value) {
            // Assigning the current filter again does nothing. Only a real change switches the
            // provider and fires FILTER_TYPE_CHANGED.
            if (dataProvider.filterType != value) {
                dataProvider.filterType = value
                firePresenterEvent(Events.FILTER_TYPE_CHANGED)
            }
        }

    override fun onCreate() {
        super.onCreate()
        dataProvider.attachWeakListener(this)
        mObservables.presence.attachWeakObserver(this)
        mObservables.accounts.attachWeakObserver(this)
        mControllers.settings.attachObserver(this, observedSettings)
        // Seeds the subject so the first subscriber gets the current Sms setting at once.
        smsTabVisible.onNext(isSMSTabVisible())

        // Any change to conversations, messages or rooms loads the list again.
        disposables.add(imData.observableOnDataChanged.map { Unit }
                .mergeWith(imData.chatRoomRepo.getDataChangedObservable().map { Unit })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateConversations() }, { error -> CrashInDebug.with(TAG, error) }))
        // Only incoming messages raise MESSAGE_RECEIVED; sent messages are filtered out. The event
        // is fired on the main thread.
        disposables.add(imData.observableOnMessageAdded
                .filter { message -> message.status == InstantMessageData.STATUS_INCOMING }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ firePresenterEvent(Events.MESSAGE_RECEIVED) }, { error -> CrashInDebug.with(TAG, error) }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the Rx callbacks before the listener and observers are detached and the
        // provider is cleaned.
        disposables.dispose()
        dataProvider.detachWeakListener(this)
        dataProvider.clean()
        mObservables.presence.detachObserver(this)
        mObservables.accounts.detachObserver(this)
        mControllers.settings.detachObserver(this)
    }

    override fun onDataLoading() {
    }

    override fun onDataLoaded(isEmpty: Boolean) {
        // Every finished load, empty or not, tells the screen to redraw.
        firePresenterEvent(Events.SESSIONS_UPDATED)
    }

    fun updateConversations() {
        // The common reload path for data changes, remote presence changes and the screen itself.
        dataProvider.refilter()
    }

    fun updateLastVisibleItem(position: Int) {
        lastVisibleItem = position
    }

    fun getTitle(): String {
        return getString(R.string.tMessaging)
    }

    // Tabs

    fun isImTabVisible(): Boolean {
        return mControllers.settings.getBool(ESetting.ImPresence)
    }

    fun isSMSTabVisible(): Boolean {
        return mControllers.settings.getBool(ESetting.Sms)
    }

    fun isChatRoomTabVisible(): Boolean {
        return mControllers.settings.getBool(ESetting.FeaturePersistentChatRooms)
    }

    /**
     * The tabs are shown only when there is more than one to choose from.
     */
    fun isFilterBarVisible(): Boolean {
        // With IM and SMS on and chat rooms off the count is 2, so the bar shows; with a single
        // tab on, it is hidden.
        return listOf(isImTabVisible(), isSMSTabVisible(), isChatRoomTabVisible()).count { it } > 1
    }

    fun getIsSmsTabVisibleObservable(): Observable<Boolean> {
        // Typed as a plain Observable, so callers only subscribe.
        return smsTabVisible
    }

    fun isSessionTypeIM(): Boolean {
        return currentFilterType == FilterType.IM
    }

    fun isSessionTypeSMS(): Boolean {
        return currentFilterType == FilterType.SMS
    }

    fun isSessionTypeChatRoom(): Boolean {
        return currentFilterType == FilterType.CHAT_ROOM
    }

    // Search

    fun getActiveSearchString(): String {
        return dataProvider.searchQuery
    }

    fun searchForRooms(text: String) {
        // Hands the text to the provider as its filter. The provider's searchQuery is what
        // getActiveSearchString reads back.
        dataProvider.filterData(text)
    }

    // Rows

    private fun itemAt(position: Int): ConversationListItemData? {
        // Guards every row action. A position below 0, or at or past itemsCount (for example, a
        // stale position after a reload shrank the list), gives null and the caller returns early.
        return if (position >= 0 && position < dataProvider.itemsCount) dataProvider.getItemAt(position) else null
    }

    /**
     * The participant of a one-to-one or group conversation that comes first; null for a room.
     */
    private fun firstParticipantAt(position: Int): Participant? {
        // Rooms carry no imConversationData and return null here. For conversations,
        // ParticipantsSet decides which participant comes first.
        val conversation = itemAt(position)?.imConversationData ?: return null
        return ParticipantsSet(conversation.participants).first
    }

    private fun accountOf(participant: Participant): Account? {
        // SIP and SMSAPI participants map to their own account types; every other type is looked
        // up as an XMPP account.
        val type = when (participant.type) {
            Participant.EParticipantType.SIP -> EAccountType.Sip
            Participant.EParticipantType.SMSAPI -> EAccountType.SmsApi
            else -> EAccountType.Xmpp
        }
        return mControllers.accounts.getAccountForUserAtDomain(participant.account, type)
    }

    fun listItemClicked(position: Int) {
        val item = itemAt(position) ?: return
        val bundle = Bundle()
        // Rooms and conversations fire the same event and are told apart by which id key is set.
        if (item.isChatRoom) {
            bundle.putLong("CHAT_ROOM", item.id)
        } else {
            bundle.putLong("CONVERSATION_ID", item.id)
        }
        firePresenterEvent(Events.GO_TO_SESSION_DETAILS, bundle)
    }

    fun deleteSession(position: Int) {
        val item = itemAt(position) ?: return
        // The delete runs off the main thread. return@Runnable leaves early when the conversation
        // is already gone, so no success toast follows the error.
        offloadLightWork(Runnable {
            val chatRoom = item.chatRoom
            if (chatRoom != null) {
                chatApi.chatRoomApi.deleteRoom(chatRoom)
            } else {
                val conversation = imData.getConversationById(item.id)
                if (conversation == null) {
                    firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tConversationNotFound))
                    return@Runnable
                }
                imData.removeConversation(conversation)
            }
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
        })
    }

    /**
     * How long, in milliseconds, a failed delete's error stays repeated; 0 shows it once.
     */
    fun getMessageDelFailedErrorTime(): Int {
        return 0
    }

    /**
     * Leaves the room, or for its owner closes it; both the leave and the archive actions come
     * here.
     */
    fun leaveSession(position: Int) {
        // Rows that are not rooms, and out-of-range positions, do nothing.
        val chatRoom = itemAt(position)?.chatRoom ?: return
        chatApi.chatRoomApi.leaveRoom(chatRoom)
    }

    fun isUserChatRoomOwner(position: Int): Boolean {
        // A missing row compares as not equal to true, so the answer is false.
        return itemAt(position)?.isUserOwner == true
    }

    fun isChatRoomLeft(position: Int): Boolean {
        return itemAt(position)?.state == ChatRoomState.LEFT
    }

    /**
     * Only a one-to-one IM conversation whose participant is not a buddy yet can be saved as one,
     * through a registered account with IM.
     */
    fun canSaveBuddy(position: Int): Boolean {
        val conversation = itemAt(position)?.imConversationData ?: return false
        // Group and SMS conversations are ruled out before any lookup.
        if (conversation.isGroupChat || conversation.isSMSType) {
            return false
        }
        val participant = firstParticipantAt(position) ?: return false
        // A buddy found under the participant's key means it is saved already.
        if (mControllers.buddy.getBuddyByNewKey(participant.key) != null) {
            return false
        }
        // For example, a one-to-one chat with an unknown XMPP address on a registered XMPP account
        // passes even with IsIMPresence off. The same chat on an unregistered account fails.
        val account = accountOf(participant)
        return account != null && account.isRegistered
                && (account.getBool(EAccountSetting.IsIMPresence) || account.type == EAccountType.Xmpp)
    }

    fun canSaveContact(position: Int): Boolean {
        val item = itemAt(position) ?: return false
        // Only an SMS conversation whose number matches no contact yet qualifies.
        return item.imConversationData?.isSMSType == true && !item.isContactMatched
    }

    fun canAddToExisting(position: Int): Boolean {
        // Needs a SIP participant and either save check; for an SMS conversation, canSaveContact
        // alone can make it true.
        return firstParticipantAt(position)?.type == Participant.EParticipantType.SIP
                && (canSaveBuddy(position) || canSaveContact(position))
    }

    fun handleSaveBuddy(position: Int) {
        val participant = firstParticipantAt(position)
        // Nothing here re-runs canSaveBuddy. A room or missing row has no participant and shows
        // the failure toast.
        if (participant == null) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
            return
        }
        val account = accountOf(participant)
        val presence = mControllers.presence.presence
        // Adding a buddy is refused only while own presence is offline and the account is XMPP. A
        // null presence or another account type lets it through.
        if (presence != null && presence.isStatusOffline && account?.type == EAccountType.Xmpp) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
            return
        }

        val b = Bundle()
        // A SIP participant opens the contact edit screen as a new entry with PHONE_TYPE -999,
        // which ContactEditPresenter saves as a softphone number; its display name prefills the
        // name. A participant that is neither SIP nor XMPP fires no event.
        if (participant.type == Participant.EParticipantType.SIP) {
            // a new softphone buddy
            if (account != null) {
                b.putString("ACCOUNT_NICKNAME", account.getStr(EAccountSetting.Nickname))
            }
            b.putSerializable("SCREEN_ACTION", "ACTION_ADD")
            b.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            b.putString("CONTACT_PHONE_NUMBER", participant.remoteAddress)
            b.putInt("PHONE_TYPE", -999)
            b.putString("KEY_DISPLAY_NAME", itemAt(position)?.imConversationData?.displayName)
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
        } else if (participant.type == Participant.EParticipantType.XMPP) {
            // a new XMPP buddy
            b.putString("KEY_PHONE_NUMBER", participant.remoteAddress)
            // The XMPP add screen reads different keys from the SIP branch: KEY_PHONE_NUMBER and
            // KEY_ACCOUNT_NICKNAME.
            if (account != null) {
                b.putString("KEY_ACCOUNT_NICKNAME", account.getStr(EAccountSetting.Nickname))
            }
            firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, b)
        }
    }

    fun handleSaveContact(position: Int) {
        val participant = firstParticipantAt(position) ?: return
        // Only SMS conversations qualify; other rows return without an event.
        if (itemAt(position)?.imConversationData?.isSMSType != true) {
            return
        }
        // The capacity matches the four entries put below and is only an initial size.
        val b = Bundle(4)
        b.putSerializable("SCREEN_ACTION", "ACTION_ADD")
        b.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
        b.putString("CONTACT_PHONE_NUMBER", participant.remoteAddress)
        // The type depends on the address; see getPhoneTypeForContacts.
        b.putInt("PHONE_TYPE", getPhoneTypeForContacts(participant.remoteAddress))
        firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
    }

    fun handleAddToExisting(contactId: String, position: Int) {
        val participant = firstParticipantAt(position) ?: return
        if (participant.type != Participant.EParticipantType.SIP) {
            return
        }
        val b = Bundle(7)
        // Only a SIP account is looked up, matching the SIP-only check above.
        val account = mControllers.accounts.getAccountForUserAtDomain(participant.account, EAccountType.Sip)
        if (account != null) {
            b.putString("ACCOUNT_NICKNAME", account.getStr(EAccountSetting.Nickname))
        }
        // ACTION_EDIT makes ContactEditScreen load that contact's name and makes
        // ContactEditPresenter add the number to it instead of creating a contact.
        b.putSerializable("SCREEN_ACTION", "ACTION_EDIT")
        b.putString("CONTACT_ID", contactId)
        b.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
        b.putString("CONTACT_PHONE_NUMBER", participant.remoteAddress)
        b.putInt("PHONE_TYPE", -999)
        firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
    }

    /**
     * Non-numeric addresses get the softphone type only when that type is enabled; all others get
     * the mobile type.
     */
    private fun getPhoneTypeForContacts(phoneNumber: String): Int {
        // With HaveSoftphoneType on, an address such as user@host that Validator.isNumeric rejects
        // gets -999. With it off, every address gets TYPE_MOBILE.
        return if (mControllers.settings.getBool(ESetting.HaveSoftphoneType) && !Validator.isNumeric(phoneNumber)) -999 else ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
    }

    /**
     * Shows the contact with an SMS conversation's number, or the buddy of an IM conversation.
     */
    fun viewContactForSession(position: Int) {
        val participant = firstParticipantAt(position) ?: return
        if (itemAt(position)?.imConversationData?.isSMSType == true) {
            // The lookup runs on the io scheduler, so the event is fired from that thread. Because
            // the lookup is in disposables, onDestroy cancels a pending one. A Maybe that finds no
            // contact completes without calling the success handler, and errors go to
            // ContactLookupErrorConsumer.
            disposables.add(mControllers.contacts.contactsApi.contact.byNumber(participant.remoteAddress).asMaybe()
                    .subscribeOn(Schedulers.io())
                    .subscribe({ contact ->
                        val b = Bundle()
                        b.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                        b.putString("CONTACT_SUB_TYPE", "SIP")
                        b.putString("CONTACT_ID", contact.id)
                        firePresenterEvent(Events.SHOW_CONTACT_DISPLAY, b)
                    }, ContactLookupErrorConsumer))
            // SMS rows stop here whether or not the lookup finds a contact.
            return
        }
        // IM rows open the buddy display only for a known buddy; otherwise nothing happens.
        val buddy = mControllers.buddy.getBuddyByNewKey(participant.key)
        if (buddy != null) {
            firePresenterEvent(Events.SHOW_XMPP_BUDDY_DISPLAY, buddy.toBundle())
        }
    }

    // New conversations

    /**
     * A list is valid only when no key maps to the NO_ACCOUNT_ID account; an empty or missing list
     * is valid.
     */
    fun isBuddyListValid(buddyList: java.util.ArrayList<String>?): Boolean {
        // none returns true for an empty list. One bad key makes the whole list invalid.
        return buddyList == null || buddyList.none { item -> BuddyKeyUtils.getAccountFromNewBuddyKey(item) == "NO_ACCOUNT_ID" }
    }

    /**
     * Registered SIP accounts with SMS on, and SMS API accounts when that feature is on.
     */
    private fun getSmsAccounts(): List<Account> {
        // Copied into a new ArrayList so the SMS API accounts can be appended without touching the
        // controller's list.
        val accounts = ArrayList(mControllers.accounts.getActiveAccountsWithEnabledSMS(EAccountType.Sip))
        if (mControllers.settings.getBool(ESetting.FeatureSMSApi)) {
            accounts.addAll(mControllers.accounts.getActiveAccounts(EAccountType.SmsApi))
        }
        return accounts
    }

    fun getNoOfSMSAccounts(): Int {
        return getSmsAccounts().size
    }

    /**
     * The account chosen on the account picker, or the only SMS account.
     */
    fun getSMSAccount(): Account? {
        val accounts = getSmsAccounts()
        // For example, with accounts 3 and 5 and account 5 picked, 5 is returned. If 5 no longer
        // qualifies or nothing was picked, the first account, 3, is returned. With no accounts,
        // the result is null.
        return accounts.find { it.id == selectedSmsAccount?.id } ?: accounts.firstOrNull()
    }

    /**
     * The account picker's arguments: the ids of the SMS accounts to choose from.
     */
    fun getSelectSMSAccountData(): Bundle {
        val b = Bundle(1)
        // putIntegerArrayList takes an ArrayList, so the mapped ids are copied into one.
        b.putIntegerArrayList("ACCOUNT_IDS", ArrayList(getSmsAccounts().map { it.id }))
        return b
    }

    /**
     * The picked account sends the new SMS; its contact picker comes next.
     */
    fun finishAccountSelection(accountId: Int) {
        // An id the controller does not know keeps the previous choice and fires nothing.
        selectedSmsAccount = mControllers.accounts.getAccount(accountId) ?: return
        firePresenterEvent(Events.SHOW_CONTACT_SELECTOR)
    }

    // Presence

    /**
     * The own presence's icon, or 0 for none.
     */
    fun getPresenceIcon(): Int {
        // A missing presence or status gives 0.
        return mControllers.presence.presence?.status?.iconResId ?: 0
    }

    fun presenceIconClicked() {
        firePresenterEvent(Events.OPEN_PRESENCE_CHANGE_SCR)
    }

    override fun onPresenceUpdate(previousPresence: OwnPresence?, presence: OwnPresence?) {
        // The event carries no data; the screen reads the new icon through getPresenceIcon.
        firePresenterEvent(Events.PRESENCE_UPDATE)
    }

    /**
     * A buddy's presence shows on its rows, so the list loads again.
     */
    override fun onRemoteEndPresenceChanged(accountUri: String?, buddyUri: String?, status: EPresenceStatus?, note: String?) {
        // The reload is posted to the main thread, like the Rx-driven reloads in onCreate.
        AndroidSchedulers.mainThread().scheduleDirect { updateConversations() }
    }

    override fun onSubscriptionRequest() {
    }

    override fun onBuddyRequestNumberChanged(newRequestCount: Int, oldRequestCount: Int) {
    }

    // Accounts and settings decide whether the SMS tab shows.

    override fun onAccountStatusChanged(account: Account?, wasEnabled: Boolean) {
        // Each call pushes the current Sms setting even when it is unchanged, so subscribers can
        // see repeated values.
        smsTabVisible.onNext(isSMSTabVisible())
    }

    override fun onPrimaryAccountChanged(account: Account?) {
    }

    override fun onAccountsChanged(info: AccountsChangeInfo?) {
        smsTabVisible.onNext(isSMSTabVisible())
    }

    override fun onAccountVMNumberChanged(voiceMail: VoiceMail?) {
    }

    override fun onServiceConnectionStatusChanged(connected: Boolean) {
    }

    override fun onSettingsChanged(changed: MutableSet<ESetting>?) {
        // Runs for a change to any observed setting, not only Sms.
        smsTabVisible.onNext(isSMSTabVisible())
    }

    override fun onOwnerChanged() {
    }
}
