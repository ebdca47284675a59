/*
 * Runs the call log list screen. It groups runs of adjacent calls to the same number, tracks which
 * group is expanded (phone) or selected (tablet), and answers the view's context-menu queries. The
 * isMenu…Enabled checks decide which actions appear, and the matching onMenu… handlers carry them
 * out, either through controllers or by firing Events that ask the view to open another screen.
 * Expansion lives in mExpandedPosition and selection in each group's isSelected flag.
 * buildGroupedList carries both over every rebuild, while toggleExpandedGroup and setSelectedGroup
 * change them in place and fire row-update events. Deletes and the delayed tablet selection are
 * held in mCompositeDisposable, which onDestroy disposes.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.accounts.DialPlanHelper
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import com.lanvino.voip.service.BriaVoipService
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

open class CallLogListPresenter : CallLogAbstractPresenter() {

    companion object {
        private const val TAG = "CallLogListPresenter"
        /**
         * Caps how many call types buildGroupedList appends to a group's callTypes list. Calls
         * beyond the cap still go into the group's items.
         */
        private const val MAX_CALL_TYPE_ICONS = 4
    }

    /**
     * Events this screen fires on top of those of CallLogAbstractPresenter. getType returns the
     * constant itself, so each value is its own event type.
     */
    enum class Events : IPresenterEventTypeEnum {
        DATA_SET_COLLAPSED,
        DATA_SET_EXPANDED,
        SHOW_CALL_REMINDER,
        SHOW_CONFERENCE_CALL_CONFIRMATION,
        SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION,
        SHOW_WEB_VIEW,
        SHOW_PHONE_NUMBER_ACTION_PICKER,
        SHOW_CONTACT_PICKER,
        SHOW_CONTACT_EDIT,
        SHOW_CONTACT_DETAILS,
        SHOW_BUDDY_DETAILS,
        SHOW_CONVERSATION,
        SHOW_CALL_LOG_DETAILS;

        override fun getType(): IPresenterEventTypeEnum {
            return this
        }
    }

    /**
     * Index in mGroupedList of the group whose child rows are inserted right after it, or -1 when
     * none is. toggleExpandedGroup collapses the current group before expanding another, so at
     * most one group is expanded there.
     */
    private var mExpandedPosition = -1
    /**
     * Collects the subscriptions started here (deletes, file removal, tablet timer) so that
     * onDestroy cancels them together.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.dispose()
    }

    override fun onSubscribe() {
        super.onSubscribe()
        if (isInTabletMode) {
            // In tablet mode, after 100 ms on the computation scheduler, re-selects the selected
            // group or falls back to position 0 when none is selected (selectedPosition -1 → 0).
            // setSelectedGroup then also opens its details.
            mCompositeDisposable += Observable.timer(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .subscribeBy(
                            onError = { Log.e(TAG, it.message, it) },
                            onNext = {
                                val position = selectedPosition.takeIf { it != -1 } ?: 0
                                setSelectedGroup(position)
                            }
                    )
        }
    }

    override fun getTitle(): String {
        return getString(R.string.tCallLog)
    }

    /**
     * A new configuration bundle is used only to show a call reminder, and only when it carries
     * both reminder keys.
     */
    override fun onScreenNewConfig(bundle: Bundle?) {
        handleCallReminder(bundle)
    }

    /**
     * The delete entries here share one rule: enabled exactly when itemsCount is non-zero.
     * Deleting conference entries also needs collaboration to be available.
     */
    fun isMenuDeleteAllEnabled(): Boolean {
        return itemsCount != 0
    }

    fun isMenuDeleteMissedEnabled(): Boolean {
        return itemsCount != 0
    }

    fun isMenuDeleteConferenceEnabled(): Boolean {
        return itemsCount != 0 && mControllers.collaboration.isCollabAvailable()
    }

    fun isMenuDeleteEnabled(): Boolean {
        return itemsCount != 0
    }

    /**
     * Positions that are not a CallLogGroupItem (child rows included) give null, so every menu
     * check that starts this way returns false for them.
     */
    fun isMenuCallEnabled(position: Int): Boolean {
        val item = getGroupItemAt(position) ?: return false
        return !item.isAnonymous
    }

    /**
     * Add-contact needs a usable contacts number and no existing local contact, and excludes
     * anonymous, conference and voicemail entries.
     */
    open fun isMenuAddContactEnabled(position: Int): Boolean {
        val item = getGroupItemAt(position) ?: return false
        return !item.isAnonymous
                && !item.isConference
                && !item.isVoiceMail
                && item.numberForContacts.isNotEmpty()
                && !item.isLocalContactExists
    }

    fun isMenuViewContactEnabled(position: Int): Boolean {
        val item = getGroupItemAt(position) ?: return false
        return item.isLocalContactExists
    }

    open fun isMenuUpdateContactEnabled(position: Int): Boolean {
        return if (!isMenuAddContactEnabled(position)) {
            false
        } else {
            // Counts contacts with blockingGet on the calling thread. An error is read as zero
            // contacts, which hides the update entry.
            val contactsCount = mContactsApi.count().onErrorReturnItem(0).blockingGet()
            contactsCount > 0
        }
    }

    /**
     * SMS needs the IMPS license plus either SMS on both globally and for the item's account, or
     * the SMS API feature with at least one SmsApi account. If the item's account is missing, the
     * result is false even when SMS API accounts exist.
     */
    fun isMenuSendSmsEnabled(position: Int): Boolean {
        val item = getGroupItemAt(position) ?: return false
        if (item.isAnonymous) {
            return false
        }

        val account = mControllers.accounts.getAccount(item.accountId) ?: return false

        val isFeatureIM = mControllers.license.checkFeature(EFeature.IMPS)
        val accountSMSApi = mControllers.settings.getBool(ESetting.Sms) && account.getBool(EAccountSetting.IsSMS)
        val accountsSMS = mControllers.accounts.getAccounts { it.type == EAccountType.SmsApi }
        val isFeatureSMSApi = mControllers.settings.getBool(ESetting.FeatureSMSApi) && accountsSMS.size > 0

        return isFeatureIM && (accountSMSApi || isFeatureSMSApi)
    }

    /**
     * IM needs a local contact, the item's account, the IMPS license, and presence enabled
     * globally with the account being Xmpp or having IM presence. It also requires that the number
     * is not the account's voicemail number.
     */
    open fun isMenuSendImEnabled(position: Int): Boolean {
        val item = getGroupItemAt(position) ?: return false
        if (item.isAnonymous) {
            return false
        }

        if (!item.isLocalContactExists) {
            return false
        }

        val account = mControllers.accounts.getAccount(item.accountId) ?: return false

        val isFeatureIM = mControllers.license.checkFeature(EFeature.IMPS)

        val imPresence = if (mControllers.settings.getBool(ESetting.ImPresence)) {
            account.type == EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence)
        } else false

        // Voicemail is detected by exact string equality with the account's VMNumber, with no
        // address normalisation.
        val isVoicemail = item.number == account.getStr(EAccountSetting.VMNumber)

        return isFeatureIM && imPresence && !isVoicemail
    }

    open fun isMenuVideoCallEnabled(position: Int): Boolean {
        if (!isMenuCallEnabled(position)) {
            return false
        }

        val callLogItem = getGroupItemAt(position) ?: return false
        // Falls back to the primary account when the item's account no longer exists, and gives
        // false only if neither is present.
        val account = (mControllers.accounts.getAccount(callLogItem.accountId)
                ?: mControllers.accounts.primaryAccount) ?: return false

        val voicemail = callLogItem.number == account.getStr(EAccountSetting.VMNumber)

        // Video is offered only when the account allows video, AlwaysOfferVideo is off, and the
        // number is not the account's voicemail.
        return (mControllers.accounts.isVideoEnabled(account)
                && !account.getBool(EAccountSetting.AlwaysOfferVideo)
                && !voicemail)
    }

    open fun isMenuTransferCallEnabled(position: Int): Boolean {
        // Transfer requires the transfer control not to be hidden, no running conference, a
        // non-conference non-anonymous item, exactly one call, and the phone being in a call.
        // onMenuTransferCall relies on the same single-call rule.
        val hideTransfer = ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Hidden
        if (hideTransfer) {
            return false
        }

        val item = getGroupItemAt(position) ?: return false

        if (mControllers.collaboration.hasConferenceCall() || item.isConference) {
            return false
        }

        if (item.isAnonymous) {
            return false
        }
        if (mControllers.phone.getCallCount() != 1) {
            return false
        }

        return mControllers.phone.getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall
    }

    fun isMenuPrefixCallEnabled(position: Int): Boolean {
        return mControllers.phone.isPrefixCallingEnabled
                && isMenuCallEnabled(position)
    }

    /**
     * The plain and hosted conference entries exclude each other: plain conference is shown only
     * when the hosted one is not, and both need collaboration available.
     */
    fun isMenuConferenceCallEnabled(position: Int): Boolean {
        return mControllers.collaboration.isCollabAvailable()
                && !isMenuHostedConferenceCallEnabled(position)
    }

    fun isMenuHostedConferenceCallEnabled(position: Int): Boolean {
        // A missing group reads as false through the elvis operator.
        return mControllers.collaboration.isCollabAvailable() && getGroupItemAt(position)?.hostedCollab ?: false
    }

    fun isMenuOnlyConferenceRelatedActionsAllowed(position: Int): Boolean {
        return getGroupItemAt(position)?.let { it.isConference } ?: false
    }

    fun onMenuDeleteAll() {
        // Every group disappears, so no expanded position can survive. The delete result is not
        // awaited, and errors are only logged.
        mExpandedPosition = -1
        mCompositeDisposable += mCallLogApi
                .deleteAll()
                .subscribeBy(
                        onError = { Log.e(TAG, it.message, it) }
                )
    }

    fun onMenuDeleteMissed() {
        // Does not touch mExpandedPosition. If the expanded group is removed, the next
        // buildGroupedList resets it to -1 because its entityId is no longer found.
        mCompositeDisposable += mCallLogApi
                .delete(CallType.MISSED)
                .subscribeBy(
                        onError = { Log.e(TAG, it.message, it) }
                )
    }

    fun onMenuDeleteConference() {
        mCompositeDisposable += mCallLogApi
                .delete(CallType.CONFERENCE)
                .subscribeBy(
                        onError = { Log.e(TAG, it.message, it) }
                )
    }

    /**
     * Shows the display name, or the formatted number when the name is empty, and "" for a
     * non-group position.
     */
    fun getContextMenuTitle(position: Int): String {
        return getGroupItemAt(position)?.let {
            if (it.displayName.isEmpty()) getNumberFormattedForScreen(it) else it.displayName
        } ?: ""
    }

    fun onMenuDelete(position: Int) {
        // Expansion is cleared before the group lookup, so it is reset even when the position
        // holds no group.
        if (position == mExpandedPosition) {
            mExpandedPosition = -1
        }
        val item = getGroupItemAt(position) ?: return
        // Deletes every call in the group, not just the first. Each entity is rebuilt from its id,
        // call type and external id. Example: a group of 3 calls gives 3 entities in one delete
        // call.
        val entities = item.items.map { CallLogEntity(it.id.toLong(), callType = it.callType, externalId = it.externalId) }

        // Only calls whose recording exists and has a file name qualify; that filter is what makes
        // the following !! non-null.
        val recordsToDelete: List<String> = item.items
                .asSequence()
                .filter { it.recordExists && it.recordFileName != null }
                .map { it.recordFileName!! }
                .toList()

        mCompositeDisposable += mCallLogApi
                .delete(*entities.toTypedArray())
                .subscribeBy(
                        onError = { Log.e(TAG, it.message, it) }
                )

        // Recording files are removed on the io scheduler, independently of the database delete,
        // so one failing does not stop the other.
        mCompositeDisposable += Completable
                .fromAction { for (recordTitle in recordsToDelete) RecordingUtils.deleteFile(context, recordTitle) }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = { Log.e(TAG, it.message, it) }
                )
    }

    fun onMenuCall(position: Int) {
        callNumber(getGroupItemAt(position), CallAction.AudioCall)
        // The click is reported even when the position holds no group or the call fails.
        BIAnalytics.get().reportUIClick("dial-from-CallLog-listing")
    }

    fun onMenuAddContact(position: Int) {
        getGroupItemAt(position)?.let { item ->
            val number = item.numberForContacts
            val phoneType = item.phoneTypeForContacts
            val displayName = item.getRemoteName() ?: ""

            // Opens the contact editor in add mode, prefilled with the group's contacts number,
            // phone type and remote name (or "" when there is none).
            val bundle = Bundle(5).apply {
                putSerializable("SCREEN_ACTION", "ACTION_ADD")
                putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                putString("CONTACT_PHONE_NUMBER", number)
                putInt("PHONE_TYPE", phoneType)
                putString("KEY_DISPLAY_NAME", displayName)
            }

            firePresenterEvent(Events.SHOW_CONTACT_EDIT, bundle)
        }
    }

    open fun onMenuViewContact(position: Int) {
        getGroupItemAt(position)?.let { item ->
            val contactId = item.contactId
            // A contactId equal to CALL_LOG_XMPP_BUDDY_ID marks an XMPP buddy. The buddy is looked
            // up by phone number, and nothing is shown if none is found.
            if (contactId == GlobalConstants.CALL_LOG_XMPP_BUDDY_ID) {
                val buddy = mControllers.buddy.getXmppBuddyByPhoneNumber(item.number) ?: return

                val bundle = Bundle(1).apply {
                    putString("KEY_BUDDY_ID", ImpsUtils.getBuddyKey(buddy))
                }

                firePresenterEvent(Events.SHOW_BUDDY_DETAILS, bundle)
            } else {
                // Any other contactId opens the regular contact details screen.
                val bundle = Bundle(2).apply {
                    putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                    putString("CONTACT_ID", contactId)
                }

                firePresenterEvent(Events.SHOW_CONTACT_DETAILS, bundle)
            }
        }
    }

    fun onMenuUpdateContact(position: Int) {
        // Passes the position on, so the pick comes back to onContactForUpdateSelected with the
        // same group.
        firePresenterEvent(Events.SHOW_CONTACT_PICKER, position, 0)
    }

    fun onMenuTransferCall(position: Int) {
        getGroupItemAt(position)?.let { item ->
            if (mControllers.phone.getCallCount() == 1) {
                val call = mControllers.phone.getCallListCopy().first()
                if (call.isTransferPossible) {
                    val account = mControllers.accounts.getAccount(item.accountId)
                    val accountName: String = account?.getStr(EAccountSetting.Nickname) ?: ""
                    mControllers.phone.transfer(
                            call.callId,
                            item.numberWithDomain,
                            accountName,
                            false
                    )
                } else {
                    // The single call reports that transfer is not possible, so only a message is
                    // shown.
                    firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tPhoneTabTransferNotPossible))
                }
            }
        }
    }

    fun onMenuVideoCall(position: Int): Unit? {
        // Returns null when the position holds no group, and Unit once a call was attempted.
        return callNumber(getGroupItemAt(position), CallAction.VideoCall)
    }

    fun onMenuSendSms(position: Int) {
        val item = getGroupItemAt(position) ?: return
        // Account choice: the primary account by default. For items with a local contact, the
        // item's account is used when it exists and has SMS on; otherwise it falls back to the
        // primary account.
        var account: Account? = mControllers.accounts.primaryAccount
        if (item.isLocalContactExists) {
            account = mControllers.accounts.getAccount(item.accountId)
            if (account == null || !account.getBool(EAccountSetting.IsSMS)) {
                account = mControllers.accounts.primaryAccount
            }
        }

        // an SMS API account takes precedence when that feature is on
        val smsApiAccounts = mControllers.accounts.getAccounts { it.type == EAccountType.SmsApi }
        // An SmsApi account then overrides that choice when the feature is on. It still has to
        // pass the registration and IsSMS check below.
        if (mControllers.settings.getBool(ESetting.FeatureSMSApi) && smsApiAccounts.isNotEmpty()) {
            account = smsApiAccounts.first()
        }

        if (account == null || !account.isRegistered || !account.getBool(EAccountSetting.IsSMS)) {
            firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoBuddiesToastAccountsSMS))
            return
        }

        val accountName = account.getStr(EAccountSetting.Nickname)
        var number = item.number

        // For SmsApi accounts the dial plan is applied and the account domain is appended when
        // there is no '@'. Example: a dial-planned number of 5551234 with domain d becomes
        // 5551234@d.
        if (account.type == EAccountType.SmsApi) {
            number = DialPlanHelper.applyDialPlan(number, account)
            if (!number.contains("@"))
                number = number + "@" + account.getStr(EAccountSetting.Domain)
        }

        val smsNumbers = ArrayList<String>()
        smsNumbers.add(number)

        // The conversation type follows the chosen account: SMS API for SmsApi accounts, plain SMS
        // otherwise.
        val conversationType = if (account.type == EAccountType.SmsApi) ImConversationData.TYPE_SMS_API else ImConversationData.TYPE_SMS
        val bundle = Bundle(3).apply {
            putString("KEY_ACCOUNT", accountName)
            putInt("CONVERSATION_TYPE", conversationType)
            putStringArrayList("SMS_NUMBERS", smsNumbers)
        }

        firePresenterEvent(Events.SHOW_CONVERSATION, bundle)
    }

    fun onMenuSendIm(position: Int) {
        val item = getGroupItemAt(position) ?: return

        if (!item.isLocalContactExists) {
            return
        }

        // Prefers the item's own account. If it is missing or unregistered, the first active IM
        // account for the item's domain is used instead.
        var account = mControllers.accounts.getAccount(item.accountId)
        if (account == null || !account.isRegistered) {
            val accounts = mControllers.accounts.getActiveImAccountsForDomain(item.accountDomain)
            if (accounts.isNotEmpty()) {
                account = accounts.first()
            }
        }

        // Whichever account was picked must be registered and have IM presence; otherwise a toast
        // is shown and no conversation opens.
        if (account == null || !account.isRegistered || !account.getBool(EAccountSetting.IsIMPresence)) {
            firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoBuddiesToastAccountsIM))
            return
        }

        var number = item.number
        // Bare numbers get the account's domain appended before the buddy key is built from the
        // account type, the account's own address and this number.
        if (!number.contains("@")) {
            number = number + "@" + account.getStr(EAccountSetting.Domain)
        }
        val buddyId = BuddyKeyUtils.getNewBuddyKey(account.type, SipAddressUtils.getAddress(account), number)

        val buddyIds = ArrayList<String>()
        buddyIds.add(buddyId)

        // Xmpp accounts open an XMPP conversation; every other account type opens a SIP one.
        val conversationType = if (account.type == EAccountType.Xmpp) ImConversationData.TYPE_XMPP else ImConversationData.TYPE_SIP
        val bundle = Bundle(2).apply {
            putStringArrayList("BUDDY_IDS", buddyIds)
            putSerializable("CONVERSATION_TYPE", conversationType)
        }

        firePresenterEvent(Events.SHOW_CONVERSATION, bundle)
    }

    fun onMenuPrefixCall(position: Int): Unit? {
        return callNumber(getGroupItemAt(position), CallAction.PrefixCall)
    }

    fun onMenuConferenceCall(position: Int) {
        getGroupItemAt(position)?.let { item ->
            val callNumber = item.number
            // If a conference is already running on this same link, the call screen is brought
            // back; otherwise the link is opened in the web view.
            if (mControllers.collaboration.hasConferenceCall() && mControllers.collaboration.equalsVccsLink(callNumber)) {
                with(BriaVoipService.get()!!) {
                    showCallUi("COLLABORATION_CALL_ORIGIN")
                }
            } else {
                firePresenterEvent(Events.SHOW_WEB_VIEW, callNumber)
            }
        }
    }

    fun onMenuHostedConferenceCall(position: Int) {
        // A moderator returns to the call screen; anyone else starts a new hosted collaboration
        // with no link.
        if (ParticipantManager.isCurrentUserModerator()) {
            with(BriaVoipService.get()!!) {
                showCallUi("COLLABORATION_CALL_ORIGIN")
            }
        } else {
            mControllers.collaboration.startCollaboration(null)
        }
    }

    /**
     * The position is ignored; this always starts a hosted collaboration and returns the
     * controller's result.
     */
    fun onHostedConferenceCallConfirmed(@Suppress("UNUSED_PARAMETER") position: Int): Boolean {
        return mControllers.collaboration.startCollaboration(null)
    }

    fun onConferenceCallConfirmed(position: Int): Boolean {
        // The group's number is parsed as the conference link for startCollaboration.
        return mControllers.collaboration.startCollaboration(Uri.parse(getGroupItemAt(position)?.number))
    }

    fun onContactForUpdateSelected(contactId: String, position: Int) {
        getGroupItemAt(position)?.let { item ->
            val number = item.numberForContacts
            val phoneType = item.phoneTypeForContacts

            // Opens the editor on the picked contact in edit mode, passing the group's number and
            // phone type for it to add.
            val bundle = Bundle(4).apply {
                putSerializable("SCREEN_ACTION", "ACTION_EDIT")
                putString("CONTACT_ID", contactId)
                putString("CONTACT_PHONE_NUMBER", number)
                putInt("PHONE_TYPE", phoneType)
            }

            firePresenterEvent(Events.SHOW_CONTACT_EDIT, bundle)
        }
    }

    fun onItemClicked(position: Int) {
        // Taps on child rows do nothing. On tablets a group tap selects it and opens details; on
        // phones it toggles expansion.
        if (isGroup(position)) {
            if (isInTabletMode) setSelectedGroup(position) else toggleExpandedGroup(position)
        }
    }

    fun onItemCallButtonClicked(position: Int) {
        val item = getGroupItemAt(position) ?: return
        val isConference = item.isConference
        if (!isConference) {
            // Dials directly only when single-touch calling is on, callback is off, and neither
            // video nor prefix calling would apply. Otherwise the user picks an action.
            if (mControllers.settings.getBool(ESetting.SingleTouchtoCall)
                    && !mControllers.phone.isCallbackEnabled
                    && !isMenuVideoCallEnabled(position)
                    && !isMenuPrefixCallEnabled(position)) {
                callNumber(item, CallAction.AudioCall)
            } else {
                val account = mControllers.accounts.primaryAccount
                val accountStatus = account?.accountStatus
                // The picker needs a registered primary account; without one only a message is
                // shown.
                if (account == null || accountStatus == null || !accountStatus.isRegistered()) {
                    firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoActiveAccount))
                } else {
                    // Loads the item's contact with all data, blocking on the calling thread; a
                    // missing contact yields null.
                    val contact = mContactsApi
                            .getContact()
                            .byId(item.contactId)
                            .withAllData()
                            .asMaybe()
                            .blockingGet()

                    // Picks the contact's number that matches the item's number by SIP address
                    // comparison. Otherwise it wraps the item's number in a PhoneNumber with type
                    // -999.
                    val contactNumber = contact
                            ?.allPhoneNumbers
                            ?.find { SipAddressUtils.compare(it.number, item.number) }
                            ?: PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, item.number)

                    val bundle = Bundle(4).apply {
                        putInt("KEY_SELECTED_ACCOUNT", account.id)
                        putSerializable("KEY_CONTACT_TYPE", contact?.type)
                        putString("KEY_CONTACT_NAME", contact?.displayName)
                        putParcelable("KEY_PHONE_NUMBER", contactNumber)
                    }

                    firePresenterEvent(Events.SHOW_PHONE_NUMBER_ACTION_PICKER, bundle)
                }
            }
        } else if (item.hostedCollab) {
            // Hosted conferences ask for confirmation while another conference is running, and
            // start a new one directly otherwise.
            if (mControllers.collaboration.hasConferenceCall()) {
                firePresenterEvent(Events.SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION, position, 0)
            } else {
                mControllers.collaboration.startCollaboration(null)
            }
        } else {
            // Plain conferences likewise confirm first when one is running, and otherwise open the
            // link in the web view.
            if (mControllers.collaboration.hasConferenceCall())
                firePresenterEvent(Events.SHOW_CONFERENCE_CALL_CONFIRMATION, position, 0)
            else
                firePresenterEvent(Events.SHOW_WEB_VIEW, item.number)
        }
    }

    fun onItemContactButtonClicked(position: Int) {
        if (isMenuViewContactEnabled(position) || isMenuAddContactEnabled(position)) {
            val item = getGroupItemAt(position) ?: return

            // A non-empty contactId views that contact; an empty one adds a new contact.
            if (item.contactId.isNotEmpty()) {
                onMenuViewContact(position)
            } else {
                onMenuAddContact(position)
            }
        }
    }

    private fun handleCallReminder(reminderBundle: Bundle?) {
        // Both the name and the date keys must be present; they fill the reminder text in that
        // order.
        if (reminderBundle?.containsKey("KEY_CALL_REMINDER_NAME") == true
                && reminderBundle.containsKey("KEY_CALL_REMINDER_DATE")) {
            val callReminderMessage = getString(R.string.tCallReminderDisplayText,
                    reminderBundle.getString("KEY_CALL_REMINDER_NAME"),
                    reminderBundle.getString("KEY_CALL_REMINDER_DATE"))

            firePresenterEvent(Events.SHOW_CALL_REMINDER, callReminderMessage)
        }
    }

    /**
     * Merges only adjacent entities whose numbers match by SIP comparison. Example: A, A, B, A
     * gives groups A (2 calls), B, A. The first entity of each run becomes the group through
     * buildGroup, and later ones are added as child content.
     */
    override fun buildGroupedList(newEntityList: List<CallLogEntity>): List<CallLogItemModel> {
        val result = mutableListOf<CallLogItemModel>()
        var group: CallLogGroupItem? = null
        var groupItemEntity: CallLogEntity? = null

        for (currentEntity in newEntityList) {
            if (groupItemEntity == null
                    || group == null
                    || !SipAddressUtils.compare(groupItemEntity.number, currentEntity.number)) {

                group = buildGroup(currentEntity)
                groupItemEntity = currentEntity
                result.add(group)
            } else {
                group.items.add(buildContent(currentEntity))
                // Call types are appended only while fewer than MAX_CALL_TYPE_ICONS are stored, so
                // a run of 10 calls keeps at most 4.
                if (group.callTypes.size < MAX_CALL_TYPE_ICONS) {
                    group.callTypes.add(currentEntity.callType)
                }
            }
        }

        // preserve the expanded group
        val expandedGroup = mGroupedList.getOrNull(mExpandedPosition) as? CallLogGroupItem
        // The expanded position is reset when the group is no longer found, also when result is
        // empty.
        if (expandedGroup != null) {
            // The old expanded group is read from the previous mGroupedList and matched in the new
            // result by entityId, since its index may have moved.
            val indexOfGroup = result.indexOfFirst { item -> item.isGroup && (item as CallLogGroupItem).entityId == expandedGroup.entityId }
            if (indexOfGroup != -1) {
                val currentExpandedGroup = result[indexOfGroup] as CallLogGroupItem
                currentExpandedGroup.isExpanded = true
                // Re-inserts its child rows right after it and moves the index. Example: expanded
                // at 5 before and found at 2 with 3 calls gives children at 3–5 and
                // mExpandedPosition 2.
                result.addAll(indexOfGroup + 1, currentExpandedGroup.items)
                mExpandedPosition = indexOfGroup

            } else {
                mExpandedPosition = -1
            }
        }

        // preserve the selected group
        val selectedGroup = mGroupedList.getOrNull(selectedPosition) as? CallLogGroupItem
        // selectedPosition still reads the old list, and the match is by entityId. If the group is
        // gone, no row is marked selected.
        if (selectedGroup != null && result.isNotEmpty()) {
            val currentSelectedGroup = result.firstOrNull { item -> item.isGroup && (item as CallLogGroupItem).entityId == selectedGroup.entityId } as? CallLogGroupItem
            currentSelectedGroup?.isSelected = true
        }

        return result
    }

    private fun toggleExpandedGroup(_position: Int) {
        var position = _position
        val expandedGroup = getItemAt(mExpandedPosition)

        // Both the collapse and the expansion change mGroupedList while holding its lock, and fire
        // events with the affected ranges.
        synchronized(mGroupedList) {
            if (expandedGroup is CallLogGroupItem) {
                expandedGroup.isExpanded = false
                firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, mExpandedPosition, 0)
                mGroupedList.removeAll(expandedGroup.items)
                // Reports the removed range as (first child index, child count).
                firePresenterEvent(Events.DATA_SET_COLLAPSED, Pair(mExpandedPosition + 1, expandedGroup.items.size))
                // A tap below the collapsed group shifts up by the removed rows. Example: expanded
                // at 1 with 3 children and a tap at 6 gives 3.
                if (position > mExpandedPosition) {
                    position -= expandedGroup.items.size
                }
            }

            val groupItem = getItemAt(position)
            // Tapping the group that was expanded only collapses it; mExpandedPosition still holds
            // the old index here.
            if (mExpandedPosition == position) {
                mExpandedPosition = -1
            } else if (groupItem is CallLogGroupItem && !groupItem.isExpanded) {
                mExpandedPosition = position
                groupItem.isExpanded = true
                firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, mExpandedPosition, 0)
                // Child rows are inserted right after the group and reported as (first child
                // index, child count).
                mGroupedList.addAll(mExpandedPosition + 1, groupItem.items)
                firePresenterEvent(Events.DATA_SET_EXPANDED, Pair(mExpandedPosition + 1, groupItem.items.size))
            }
        }
    }

    private fun setSelectedGroup(position: Int) {
        val currentSelectedPos = selectedPosition
        // Re-selecting the same group skips the flag changes but still opens details. A position
        // without a group returns before details are shown.
        if (currentSelectedPos != position) {
            getGroupItemAt(currentSelectedPos)?.let {
                it.isSelected = false
                firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, currentSelectedPos, 0)
            }
            val newSelectedGroup = getGroupItemAt(position) ?: return
            newSelectedGroup.isSelected = true
            firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, position, 0)
        }
        goToDetails(position)
    }

    private fun goToDetails(position: Int) {
        getGroupItemAt(position)?.let { item ->
            val groupEntityId = item.entityId
            val bundle = Bundle(1).apply {
                // The details screen receives the group's entityId.
                putLong("KEY_CALL_LOG_DETAILS_GROUP_ID", groupEntityId)
            }
            firePresenterEvent(Events.SHOW_CALL_LOG_DETAILS, bundle)
        }
    }

    protected fun getGroupItemAt(position: Int): CallLogGroupItem? {
        return getItemAt(position) as? CallLogGroupItem
    }

    private fun isGroup(position: Int): Boolean {
        return getItemAt(position)?.isGroup ?: false
    }

    /**
     * Recomputed on each read by scanning mGroupedList for the first selected group, returning -1
     * when there is none.
     */
    private val selectedPosition: Int
        get() {
            for (i in mGroupedList.indices) {
                val item = mGroupedList[i]
                if (item.isGroup && (item as CallLogGroupItem).isSelected) {
                    return i
                }
            }

            return -1
        }

    private fun callNumber(item: CallLogGroupItem?, action: CallAction): Unit? {
        return item?.let { callNumber(it.number, it.displayName, it.accountId, action) }
    }

    private fun callNumber(number: String, displayName: String, accountId: Int, action: CallAction) {
        // The number must pass as a user name or as a phone number; otherwise a message is shown
        // and nothing is dialed.
        if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
            firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tDialNumberIncorrect1))
            return
        }

        val account = mControllers.accounts.getAccount(accountId)
        // A missing account gives an empty account name, which is passed on to the phone
        // controller as is.
        val accountName = account?.getStr(EAccountSetting.Nickname) ?: ""

        // Each action maps to one phone controller method whose result reports whether the call
        // started.
        val success = when (action) {
            CallAction.AudioCall -> mControllers.phone.call(number, accountName, displayName, CallData.ECallType.Generic)

            CallAction.PrefixCall -> mControllers.phone.prefixCall(number, accountName, displayName)

            CallAction.VideoCall -> mControllers.phone.callVideo(
                    number,
                    accountName,
                    displayName)
        }

        // A failure is shown only when the controller has a lastError; without one it stays
        // silent.
        if (!success) {
            val lastError = mControllers.phone.lastError
            if (lastError != null) {
                firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, lastError.description)
            }
        }
    }

    private enum class CallAction {
        AudioCall, PrefixCall, VideoCall
    }

    protected open fun getNumberFormattedForScreen(item: CallLogGroupItem): String {
        // With ShowUriDomain on, the full number with domain is shown. Otherwise the domain is
        // stripped and the rest is formatted by the phone controller.
        return if (mControllers.settings.getBool(ESetting.ShowUriDomain)) {
            item.numberWithDomain
        } else {
            mControllers.phone.getFormattedNumber(SipAddressUtils.removeDomain(item.number), false)
        }
    }
}
