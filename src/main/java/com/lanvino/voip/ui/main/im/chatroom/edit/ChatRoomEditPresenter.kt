/*
 * Backs a chat-room edit screen by holding the room being edited, a copy taken when it loads, and
 * the view's changes to name, topic and description. `setChatID` loads the room and fills both
 * fields. `handleSave` picks an account, validates the name and sends the room to `ChatRoomApi`.
 * The repo's added/updated streams, matched by room name, then fire `CHAT_ROOM_SAVED` with the
 * room id. The back and up handlers compare the working room with the copy to choose between the
 * discard dialog and a plain dismiss.
 */
package com.lanvino.voip.ui.main.im.chatroom.edit

import android.os.Bundle
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.AccountsFilter
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.ui.main.im.chatroom.add.getUserAtDomain
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class ChatRoomEditPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ROOM_NAME_EMPTY,
        ROOM_NAME_TOO_LONG,
        ROOM_NAME_DUPLICATED,
        UPDATE_SCREEN,
        NO_ACTIVE_ACCOUNT,
        SHOW_DISCARD_CHANGES_DIALOG,
        DISMISSED,
        CHAT_ROOM_SAVED;

        override fun getType(): IPresenterEventTypeEnum {
            return this
        }
    }

    var disposable: CompositeDisposable
    private var dataValid = false
    private var chatRoomApi: ChatRoomApi
    private var chatRoomRepo: ChatRoomRepo
    private var chatRoom: ChatRoom = ChatRoom(isUserOwner = false)
    /**
     * Starts as the same object as `chatRoom`, so edits made before `setChatID` finishes also
     * change this baseline and count as no change.
     */
    private var originalChatRoom: ChatRoom = chatRoom

    companion object {
        /**
         * Checked after trimming, so a 23-character name fails with `ROOM_NAME_TOO_LONG`.
         */
        const val MAX_ROOM_NAME_SIZE = 22
    }

    init {
        chatRoomApi = Controllers.get().im.chatApi.chatRoomApi
        chatRoomRepo = Controllers.get().im.imData.chatRoomRepo

        disposable = CompositeDisposable()
        // Once the edited room shows up as added or updated, report it as saved
        disposable.add(
            chatRoomRepo.onRoomAddedObservable
                .mergeWith(chatRoomRepo.onRoomUpdatedObservable)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({ chatRooms ->
                    chatRooms.firstOrNull { it.name == chatRoom.name }?.let {
                        // Only the first emitted room with the edited name is reported, and only
                        // its id goes into the bundle.
                        val data = Bundle(1).apply {
                            putLong("CHAT_ROOM", it.id)
                        }
                        // Resetting first means later emissions compare against the placeholder's
                        // name instead of firing `CHAT_ROOM_SAVED` again.
                        cleanup()
                        firePresenterEvent(Events.CHAT_ROOM_SAVED, data)
                    }

                }, { })
        )

    }

    fun handleSave() {
        chatRoom.name = chatRoom.name.trim().trimStart()
        // Only the first registered XMPP account is used; with none, nothing is saved and
        // `NO_ACTIVE_ACCOUNT` fires.
        val account = Controllers.get().accounts.getAccounts(AccountsFilter.XMPP).firstOrNull { it.isRegistered }
        account?.run {
            if (chatRoom.accountId.isEmpty()) {
                // A room without an account id takes the account's user@domain with the port
                // stripped from the domain.
                chatRoom.accountId = ImpsUtils.removePortFromDomain(getUserAtDomain())
            }
            validateRoom()
            // On failure `validateRoom` has already fired the matching error event, so nothing
            // more is done here.
            if (dataValid) {
                chatRoomApi.updateRoomDetails(chatRoom)
            }
        } ?: firePresenterEvent(Events.NO_ACTIVE_ACCOUNT)
    }


    private fun validateRoom() {
        // The checks run in order (empty, too long, duplicate), and only the first failing one
        // fires an event.
        dataValid = when {
            chatRoom.name.isEmpty() -> {
                firePresenterEvent(Events.ROOM_NAME_EMPTY)
                false
            }
            chatRoom.name.length > MAX_ROOM_NAME_SIZE -> {
                firePresenterEvent(Events.ROOM_NAME_TOO_LONG)
                false
            }
            // A name already in the repo counts as a duplicate unless it is the room's own loaded
            // name, so saving without renaming passes.
            chatRoomRepo.roomNameInTheList(chatRoom.name) && chatRoom.name != originalChatRoom.name -> {
                firePresenterEvent(Events.ROOM_NAME_DUPLICATED)
                false
            }
            else -> true
        }

    }

    val nameText: String get() = chatRoom.name

    val topicText: String get() = chatRoom.topic

    fun updateTopic(topic: String) {
        chatRoom.topic = topic
    }

    fun updateName(name: String) {
        chatRoom.name = name
    }

    /**
     * Editing is allowed only when the user owns the room.
     */
    val isDataChangedEnabled: Boolean
        get() = chatRoom.isUserOwner

    fun handleDismissRoomBackKey() {
        if (chatRoom != originalChatRoom) {
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG)
        } else {
            firePresenterEvent(Events.DISMISSED, getChatRoomData())
        }
    }

    fun handleDismissRoomUpKey() {
        if (chatRoom != originalChatRoom) {
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG)
        } else {
            firePresenterEvent(Events.DISMISSED, getChatRoomData())
        }
    }

    fun updateDescription(description: String) {
        chatRoom.description = description
    }

    fun setChatID(id: Long) {
        // If no room exists for the id, the screen is dismissed with the placeholder's id.
        offloadLightWork(Runnable {
            chatRoomRepo.getChatRoom(id)?.let {
                chatRoom = it
                // The copy keeps the baseline fixed while later edits mutate `chatRoom`.
                originalChatRoom = it.copy()
                firePresenterEvent(Events.UPDATE_SCREEN)
            } ?: firePresenterEvent(Events.DISMISSED, getChatRoomData())

        })
    }

    val descriptionText: String get() = chatRoom.description

    fun cleanup() {
        // Only the working room is replaced; `originalChatRoom` keeps the loaded copy.
        chatRoom = ChatRoom(isUserOwner = false)
    }

    private fun getChatRoomData() = Bundle(1).apply {
        putLong("CHAT_ROOM", chatRoom.id)
    }

    fun forceDismissChatRoom() {
        // The bundle is built before `cleanup`, because afterwards `chatRoom` is the placeholder
        // and its id would be sent.
        val data = getChatRoomData()
        cleanup()
        firePresenterEvent(Events.DISMISSED, data)
    }

    override fun onDestroy() {
        // Ends the repo subscription so no save event fires after the presenter is gone.
        disposable.dispose()
    }
}
