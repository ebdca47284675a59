/*
 * Shows the members of one chat room and turns actions on a member into a chat, a call or a
 * removal request. init attaches the listener, subscribes to room changes and loads the room. Each
 * load fills the data provider with the room's owners and members, minus the entry for the room's
 * own account, and the provider's progress reaches the view as DATA_LOADING and DATA_LOADED
 * events. Calling goes through buddyToCall: call stores the buddy and reads its vCard numbers, and
 * the number chosen for dialing goes to callXmppNumber. onDestroy disposes the room subscriptions.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.os.Bundle

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ChatRoomMembersPresenter : AbstractPresenter() {
    companion object {
        const val TAG = "ChatRoomMembersPresenter"
    }

    /**
     * Lazy, so the provider comes from the graph only on first use, such as the listener
     * attachment in init.
     */
    val dataProvider: ChatRoomMembersDataProvider by lazy { BriaSipGraph.chatRoomMembersDataProvider() }

    var title: String = getString(R.string.tChatRoomMembers)
    /**
     * Replaced with a fresh State on every room load, before the new member keys reach the
     * provider.
     */
    var adapterState: ChatRoomMembersAdapter.State = ChatRoomMembersAdapter.State()
    var disposable = CompositeDisposable()
    val settings: Settings
        get() = BriaGraph.settings
    /**
     * Set by call before the numbers are read. getPhoneListForBuddyToCall and callXmppNumber both
     * read it, so they act on the last buddy passed to call.
     */
    var buddyToCall: Buddy? = null
    /**
     * Null until the first successful load. While it is null, removeFromChatRoom does nothing, and
     * the first load also asks the server for the member list.
     */
    private var chatRoom: ChatRoom? = null

    /**
     * Forwards the provider's loading state as presenter events, and DATA_LOADED carries the
     * provider's isEmpty flag.
     */
    private val dataProviderListener = object : IFilterableDataProvider.DataProviderListener {
        override fun onDataLoading() {
            firePresenterEvent(Events.DATA_LOADING)
        }

        override fun onDataLoaded(isEmpty: Boolean) {
            firePresenterEvent(Events.DATA_LOADED, isEmpty)
        }
    }

    /**
     * Stays -1 until init runs.
     */
    var chatRoomId: Long = -1L

    enum class Events : IPresenterEventTypeEnum {
        SHOW_NUMBER_CHOOSER_FOR_CALL,
        GO_TO_IM_CONVERSATION,
        SHOW_MESSAGE_LONG,
        DATA_LOADED,
        DATA_LOADING,
        GO_UP,
        SHOW_SNACK,
        SHOW_PHONE_ITEM_ACTIONS_DIALOG;

        override fun getType(): IPresenterEventTypeEnum {
            return this
        }
    }

    fun init(chatRoomId: Long) {
        dataProvider.attachWeakListener(dataProviderListener)
        val roomRepo = Controllers.get().im.imData.chatRoomRepo
        if (roomRepo != null) {
            // Merges room updates and room additions. Each emission is a list of rooms, and a
            // reload happens only if that list holds this room's id. Errors are given an empty
            // handler.
            disposable.add(roomRepo.onRoomUpdatedObservable
                .mergeWith(roomRepo.onRoomAddedObservable)
                .subscribeOn(Schedulers.io())
                .subscribe({ rooms ->
                    rooms.firstOrNull { it.id == chatRoomId }?.let {
                        loadChatRoomData(it.id)
                    }
                }, {}))
        }
        // The subscription above is in place before the first load, so a change that arrives while
        // loading also triggers a reload.
        this.chatRoomId = chatRoomId
        loadChatRoomData(chatRoomId)
    }

    private fun loadChatRoomData(chatRoomId: Long) {
        offloadLightWork(Runnable {
            // also returns the room, so GO_UP fires only when the repository has no room with this
            // id.
            Controllers.get().im.imData.chatRoomRepo.getChatRoom(chatRoomId)?.also { chatRoom ->
                // The member list is asked for once, when the room has first loaded.
                if (this.chatRoom == null) Controllers.get().im.chatApi.chatRoomApi.requestMembersList(chatRoom)
                this.chatRoom = chatRoom

                dataProvider.setOwnership(chatRoom.isUserOwner)

                val members: ParticipantsSet = ParticipantsSet().apply {
                    addAll(chatRoom.owners)
                    addAll(chatRoom.members)
                }
                // Drops the first participant whose remote address equals the room's account id,
                // so the room's own account is not listed.
                members
                    .firstOrNull {
                        it.remoteAddress == chatRoom.accountId
                    }?.let {
                        members.remove(it)
                    }

                adapterState = ChatRoomMembersAdapter.State()
                dataProvider.setBuddyKeys(members)
            } ?: firePresenterEvent(Events.GO_UP)
        })
    }

    fun sendMessageTo(buddy: Buddy) {
        val account = mControllers.accounts.getAccount(buddy.accountNickname)
        // Messaging needs a registered account that is either XMPP or has IM presence enabled. The
        // bundle then holds a single buddy key and the XMPP conversation type.
        if (account?.isRegistered == true && (account.type === EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence))) {
            val bundle = Bundle()
            val buddyKeys = ArrayList<String>()
            buddyKeys.add(BuddyKeyUtils.getNewBuddyKey(buddy))
            bundle.putStringArrayList("BUDDY_IDS", buddyKeys)
            bundle.putInt("CONVERSATION_TYPE", ImConversationData.TYPE_XMPP)
            firePresenterEvent(Events.GO_TO_IM_CONVERSATION, bundle)
        } else {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
        }
    }

    /**
     * Does nothing before the room has loaded.
     */
    fun removeFromChatRoom(buddy: Buddy) {
        chatRoom?.also {
            mControllers.im.chatApi.chatRoomApi.removeMember(it, Participant(buddy.uniqueIdentifier))
        }
    }


    fun call(buddy: Buddy) {
        // Checked first, so buddyToCall is left unchanged when there is no primary account.
        if (mControllers.accounts.primaryAccount == null) {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoActiveAccount))
            return
        }

        buddyToCall = buddy
        val phoneNumbers = getPhoneListForBuddyToCall()
        // With 0 numbers only an error is logged. With 1 the number goes straight to
        // callXmppNumber. With 2 or more a chooser event is fired with no payload, and its
        // receiver can read the list through getPhoneListForBuddyToCall.
        if (phoneNumbers.isEmpty()) {
            Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
        } else if (phoneNumbers.size == 1) {
            callXmppNumber(phoneNumbers[0])
        } else if (phoneNumbers.size > 1) {
            firePresenterEvent(Events.SHOW_NUMBER_CHOOSER_FOR_CALL)
        }
    }

    /**
     * Returns the phone numbers from the vCard of the XMPP buddy selected for calling,
     * or an empty list if they can't be read.
     */
    fun getPhoneListForBuddyToCall(): List<VCard.PhoneNumberType> {
        var xmppList: List<VCard.PhoneNumberType> = mutableListOf()
        try {
            // A null buddyToCall makes this cast throw NullPointerException, which the catch turns
            // into an empty list.
            val vcard: VCard = (buddyToCall as XmppBuddy).vCard
            xmppList = vcard.getPhoneList()
        } catch (e: NullPointerException) {
        }

        return xmppList
    }

    fun callXmppNumber(numberWrapper: VCard.PhoneNumberType) {
        val primaryAccount = mControllers.accounts.primaryAccount
        if (primaryAccount == null) {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoActiveAccount))
            return
        }

        // With single touch, this dials at once on the primary account's nickname, using the
        // buddy's name or an empty string. Otherwise the number is wrapped in a PhoneNumber and
        // sent to the view as dialog parameters.
        if (singleTouchToCallHelper.shouldCallOnSingleTouch()) {
            val nickname = primaryAccount.getStr(EAccountSetting.Nickname)
            val number = numberWrapper.number
            val contactName: String = buddyToCall?.displayName ?: ""
            mControllers.phone.call(number, nickname, contactName, CallData.ECallType.Generic)
        } else {
            val number = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, numberWrapper.number)
            firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, PhoneActionsDialogParams(buddyToCall?.displayName, number))
        }
    }

    /**
     * Payload of SHOW_PHONE_ITEM_ACTIONS_DIALOG. contactName is null when buddyToCall is null.
     */
    data class PhoneActionsDialogParams(val contactName: String?, val phoneNumber: PhoneNumber)

    private val singleTouchToCallHelper: SingleTouchToCallHelper
        get() = BriaGraph.singleTouchToCallHelper

    /**
     * The data provider does the filtering, and its reload is reported through the listener's
     * events.
     */
    fun filterBy(searchString: String?) {
        dataProvider.filter(searchString)
    }

    /**
     * After this, the CompositeDisposable is disposed, and RxJava disposes anything later added to
     * it. A second init on this presenter would therefore get no room updates.
     */
    override fun onDestroy() {
        disposable.dispose()
    }
}
