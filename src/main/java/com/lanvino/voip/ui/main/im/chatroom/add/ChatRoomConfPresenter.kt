/*
 * Keeps a draft chat room that the screen edits through the getters and setters, then creates it
 * on the server when the user accepts. On accept, handleAccept trims and validates the draft,
 * fills in owner, account and timestamps, and calls createRoom. It then waits for the repository
 * to report a room with the same name, or gives up after 20 seconds. The draft and the saving flag
 * are shared by all methods. cleanup swaps in a fresh draft once a save succeeds or the screen is
 * dismissed.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import android.os.Bundle

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.accounts.AccountsFilter
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.refactoring.chatroom.getAvatarColor
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.getInitials
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Result
import com.lanvino.common.util.failWith
import com.lanvino.common.util.succeedWith
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

class ChatRoomConfPresenter(): AbstractPresenter() {

    /**
     * The draft being edited; cleanup replaces it with a new empty ChatRoom, so callers should not
     * hold on to the old instance.
     */
    private var chatRoom: ChatRoom
    /**
     * Holds the subscription that waits for the outcome of a save.
     */
    var disposable: CompositeDisposable
    var title: String
    private var chatRoomApi: ChatRoomApi
    private var chatRoomRepo: ChatRoomRepo
    /**
     * Written only by validateRoom; handleAccept reads it right after calling validateRoom.
     */
    private var dataValid: Boolean = false
    /**
     * True from the createRoom call until the save wait ends; as a BehaviorSubject it gives new
     * subscribers the current value at once, starting at false.
     */
    private val mIsSavingSubject: BehaviorSubject<Boolean>

    init {
        chatRoomApi = Controllers.get().im.chatApi.chatRoomApi
        chatRoomRepo = Controllers.get().im.imData.chatRoomRepo
        chatRoom = ChatRoom()
        disposable = CompositeDisposable()
        title = context.getString(R.string.tCreatChatRoom)
        mIsSavingSubject = BehaviorSubject.createDefault(false)
    }

    fun handleAccept() {
        // Blocks a second accept while a save is still pending, so the room is not created twice.
        if (mIsSavingSubject.value == true) {
            firePresenterEvent(Events.TOAST, getString(R.string.tStillWorking))
            return
        }

        // Strips surrounding whitespace before validation, so "  Team " is length-checked and
        // later matched as "Team".
        chatRoom.name = chatRoom.name.trim().trimStart()
        val accounts = Controllers.get().accounts.getAccounts(AccountsFilter.XMPP)
        // The first registered XMPP account becomes the room's account; unregistered ones are
        // skipped.
        val account = accounts.firstOrNull { it.isRegistered }
        if (account == null) {
            firePresenterEvent(Events.NO_ACTIVE_ACCOUNT)
            return
        }

        // Fills owner and account only when setActionNew has not already done so, for example
        // because no account was registered at that time.
        if (chatRoom.accountId.isEmpty()) {
            chatRoom.owners = ParticipantsSet(getSelfInfoKey(account))
            chatRoom.accountId = ImpsUtils.removePortFromDomain(account.getUserAtDomain())
        }

        validateRoom()

        // validateRoom has already fired the event that explains the rejection.
        if (!dataValid) {
            return
        }

        val creationTime = System.currentTimeMillis()
        chatRoom.creationTime = creationTime
        chatRoom.joinTime = creationTime
        chatRoom.modTime = creationTime
        chatRoom.isUserOwner = true
        // Invitations are dropped for public rooms, so only private rooms send invites.
        if (chatRoom.publicRoom) {
            chatRoom.invited.clear()
        }

        // Captured so the filter compares against the name being saved, even if the draft is
        // replaced later.
        val roomName = chatRoom.name
        // First of: the room showing up as added or updated, or a timeout after 20 seconds
        val savedOrTimedOut = chatRoomRepo.onRoomAddedObservable
                .mergeWith(chatRoomRepo.onRoomUpdatedObservable)
                .flatMapIterable { it }
                .filter {
                    // Matches on name alone, so any added or updated room with that name ends the
                    // wait.
                    it.name == roomName
                }
                .map {
                    succeedWith(it)
                }
                .ambWith(
                        Observable.timer(20, TimeUnit.SECONDS, Schedulers.computation())
                                .map {
                                    // The timer fires once after 20 seconds; ambWith keeps
                                    // whichever source emits first and drops the other.
                                    failWith(SaveError.Timeout)
                                }
                )

        // The wait is subscribed before the create request is sent, and firstOrError takes only
        // the first outcome.
        disposable.add(
                savedOrTimedOut
                        .subscribeOn(Schedulers.computation())
                        .firstOrError()
                        .doAfterTerminate {
                            // Runs after success, timeout or error alike, so the saving flag
                            // always returns to false.
                            mIsSavingSubject.onNext(false)
                        }
                        .subscribe(
                                { result ->
                                    if (result is Result.Success) {
                                        val bundle = Bundle(1)
                                        // Passes the id of the room reported by the repository
                                        // under the key "CHAT_ROOM".
                                        bundle.putLong("CHAT_ROOM", result.value.id)
                                        // Resets the draft before announcing the save, so the next
                                        // use starts empty.
                                        cleanup()
                                        firePresenterEvent(ChatRoomConfPresenter.Events.CHAT_ROOM_SAVED, bundle)
                                    } else if (result is Result.Failure) {
                                        // Timeout is the only SaveError value, so it is the only
                                        // failure handled here.
                                        when (result.value) {
                                            SaveError.Timeout -> {
                                                Log.d(TAG, "Saving of chat room timed out.")
                                                firePresenterEvent(Events.TOAST, getString(R.string.tOperationHasTimedOut))
                                            }
                                        }
                                    }
                                },
                                {
                                    // Errors from the stream itself, unlike a timeout, go to
                                    // CrashInDebug instead of a toast.
                                    CrashInDebug.with(TAG, it)
                                }
                        )
        )

        // The flag is raised only after every earlier check has passed, so rejected drafts never
        // enter the saving state.
        mIsSavingSubject.onNext(true)
        chatRoomApi.createRoom(chatRoom)
    }

    private fun validateRoom() {
        // Reset on every call, so a true left over from an earlier run cannot let an invalid draft
        // through.
        dataValid = false
        // The first failing check wins and fires one event. For example, a 41-character name
        // reports ROOM_NAME_TOO_LONG even if the topic is also too long.
        when {
            chatRoom.name.length == 0 -> firePresenterEvent(ChatRoomConfPresenter.Events.ROOM_NAME_EMPTY)
            chatRoom.name.length > MAX_ROOM_NAME_SIZE -> firePresenterEvent(ChatRoomConfPresenter.Events.ROOM_NAME_TOO_LONG)
            chatRoom.description.length > MAX_ROOM_DESCRIPTION_SIZE -> firePresenterEvent(ChatRoomConfPresenter.Events.ROOM_DESCRIPTION_TOO_LONG)
            chatRoom.topic.length > MAX_ROOM_TOPIC_SIZE ->  firePresenterEvent(ChatRoomConfPresenter.Events.ROOM_TOPIC_TOO_LONG)
            chatRoomRepo.roomNameInTheList(chatRoom.name) ->  firePresenterEvent(ChatRoomConfPresenter.Events.ROOM_NAME_DUPLICATED)
            else ->  dataValid = true
        }
    }

    /**
     * Returns true if the name holds any character of INVALID_CHARS. validateRoom does not call
     * it, so callers check it separately.
     */
    fun containsInvalidChars(): Boolean {
        for(n in INVALID_CHARS) {
            if(chatRoom.name.contains(n))
                return true
        }
        return false

    }

    fun invitedMembersUpdated(buddyList: List<String>) {
        chatRoom.invited.clear()
        // Replaces the invited set with one built from the given buddy keys.
        chatRoom.invited = ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(buddyList.toSet()))
    }

    fun getMembersText(): String {
        // Merges members and invited into one set to build the short summary text.
        val participantSet: ParticipantsSet = ParticipantsSet(chatRoom.members)
        participantSet.addAll(chatRoom.invited)
        return participantSet.getShortParticipantList(context)
    }

    fun getInvitedMembers(): String {
        return chatRoom.invited.serializedParticipantKeys
    }

    fun getNameText(): String {
        return chatRoom.name
    }

    fun getOwnersText(): String {
        return chatRoom.owners.participantsString
    }

    fun getTopicText(): String {
        return chatRoom.topic
    }

    fun updateTopic(topic: String) {
        chatRoom.topic = topic
    }

    fun getActiveMembers(): Set<String> {
        // Owners count as active members; toSet removes duplicates between the two groups.
        return (chatRoom.members + chatRoom.owners).asSequence().map { it.toString() }.toSet()
    }

    fun getTentativeMembers(): Set<String> {
        return chatRoom.invited.asSequence().map { it.toString() }.toSet()
    }

    fun updateName(name: String) {
        chatRoom.name = name
        // Initials are recomputed from the new name, and the avatar color is refreshed along with
        // them.
        firePresenterEvent(Events.UPDATE_INITIALS, getInitials())
        firePresenterEvent(Events.UPDATE_AVATAR_COLOR)
    }

    /**
     * Falls back to "#" when the name yields no initials, for example when it is empty.
     */
    fun getInitials(): String = chatRoom.name.getInitials().ifEmpty { "#" }

    fun getAvatarColor() = chatRoom.getAvatarColor()


    /**
     * Builds the XMPP buddy key for the account's own user@domain, used as the room's sole initial
     * owner.
     */
    private fun getSelfInfoKey(account: Account): String {
        return BuddyKeyUtils.getNewBuddyKey(
                EAccountType.Xmpp,
                account.getUserAtDomain(),
                account.getUserAtDomain())
    }

    fun handleDismissRoomBackKey() {
        firePresenterEvent(Events.DISMISSED)
    }

    fun handleDismissRoomUpKey() {
        firePresenterEvent(Events.DISMISSED)
    }

    fun updateDescription(description: String) {
        chatRoom.description = description
    }

    /**
     * With no registered account, owners and accountId stay unset and handleAccept tries again;
     * the screen update is fired either way.
     */
    fun setActionNew() {
        val accounts = Controllers.get().accounts.getAccounts(AccountsFilter.XMPP)
        val account = accounts.asSequence().filter { it.isRegistered }.firstOrNull()
        account?.let {
            chatRoom.owners = ParticipantsSet(getSelfInfoKey(account))
            chatRoom.accountId = ImpsUtils.removePortFromDomain(account.getUserAtDomain())
        }
        firePresenterEvent(Events.UPDATE_SCREEN)
    }

    fun isPublicRoom(): Boolean {
        return chatRoom.publicRoom
    }

    fun getDescriptionText(): String {
        return chatRoom.description
    }

    /**
     * Starts a new empty draft and clears the saving flag.
     */
    fun cleanup() {
        chatRoom = ChatRoom()
        mIsSavingSubject.onNext(false)
    }

    fun forceDismissChatRoom() {
        cleanup()
        firePresenterEvent(ChatRoomConfPresenter.Events.DISMISSED)
    }

    fun setIsPublic(isPublic: Boolean) {
        chatRoom.publicRoom = isPublic
    }

    /**
     * Returns the subject itself, which emits the current saving state first and then each change.
     */
    fun isSavingObservable(): BehaviorSubject<Boolean> {
        return mIsSavingSubject
    }

    enum class Events: IPresenterEventTypeEnum {
        INVALIDATE_MENU,
        ROOM_NAME_EMPTY,
        ROOM_NAME_TOO_LONG,
        ROOM_DESCRIPTION_TOO_LONG,
        ROOM_TOPIC_TOO_LONG,
        ROOM_NAME_DUPLICATED,
        ROOM_NAME_INVALID_CHARACTERS,
        UPDATE_SCREEN,
        NO_ACTIVE_ACCOUNT,
        UPDATE_AVATAR_COLOR,
        DISMISSED,
        SHOW_DISCARD_CHANGES_DIALOG,
        UPDATE_INITIALS,
        CHAT_ROOM_SAVED,
        TOAST;

        override fun getType(): IPresenterEventTypeEnum {
            return this
        }
    }

    enum class SaveError {
        Timeout
    }

    companion object {
        const val TAG = "ChatRoomConfPresenter"
        /**
         * Limits are measured in characters as counted by String.length.
         */
        const val MAX_ROOM_NAME_SIZE = 40
        const val MAX_ROOM_DESCRIPTION_SIZE = 140
        const val MAX_ROOM_TOPIC_SIZE = 140
        /**
         * The characters that containsInvalidChars looks for in the room name.
         */
        const val INVALID_CHARS = "\"&'/:<>@"
    }
}
