/*
 * Loads a chat room off the main thread and turns its fields into display text for a details
 * screen. setChatId must finish first: it fires UPDATE_SCREEN, and until then the text getters
 * return empty strings, false or -1. The member and invite methods use chatRoom!!, so they need
 * the room to be loaded. Leaving fires GO_UP with a Bundle that holds the room id, and cleanup
 * resets the state.
 */
package com.lanvino.voip.ui.main.im.chatroom.details

import android.os.Bundle
import android.text.format.DateUtils
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import java.util.ArrayList

class ChatRoomDetailsPresenter: AbstractPresenter() {

    var chatRoom: ChatRoom? = null

    var creatorName: String = ""

    fun setChatId(roomId: Long) {
        offloadLightWork {
            with(Controllers.get().im) {
                // When the repo returns no room, both fields stay as they were and no event fires.
                imData.chatRoomRepo.getChatRoom(roomId)?.let { chatRoom ->
                    this@ChatRoomDetailsPresenter.chatRoom = chatRoom
                    // The creator is taken to be the first owner, or an empty name when owners has
                    // no first participant.
                    this@ChatRoomDetailsPresenter.creatorName = chatRoom.owners.firstParticipant?.displayName.orEmpty()
                    firePresenterEvent(Events.UPDATE_SCREEN)
                }
            }
        }
    }

    fun getName(): String = chatRoom?.name.orEmpty()

    fun getDescription(): String = chatRoom?.description.orEmpty()

    fun getTopic(): String = chatRoom?.topic.orEmpty()

    /**
     * Owners see the creation date and creator name, and everyone else sees the join date. Both
     * dates are relative to now at day resolution, and older dates are shown as a date.
     */
    fun getCreationInfo(): String = chatRoom?.let { chatRoom ->
        if (chatRoom.isUserOwner) {
            context.getString(R.string.tChatRoomCreatedInfo,
                DateUtils.getRelativeTimeSpanString(chatRoom.creationTime, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE),
                creatorName)
        } else {
            context.getString(R.string.tChatRoomJoinedInfo,
                DateUtils.getRelativeTimeSpanString(chatRoom.joinTime, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE))
        }
    } ?: ""

    fun getId(): Long = chatRoom?.id ?: -1L

    fun leaveRoom() {
        offloadLightWork {
            chatRoom?.let { chatRoom ->
                with(Controllers.get().im) {
                    chatApi.chatRoomApi.leaveRoom(chatRoom)
                }
            }

            // This fires even when no room is loaded, and the Bundle then carries id 0.
            firePresenterEvent(Events.GO_UP, getChatRoomData())
        }
    }

    // Members and owners together, as buddy keys
    fun getActiveMembers(): Set<String> = (chatRoom!!.members + chatRoom!!.owners).map {
        // A user who is in both members and owners gives one key, because the result is a set.
        BuddyKeyUtils.getBuddyKey(it)
    }.toSet()

    fun getTentativeMembers(): Set<String> = chatRoom!!.invited.map {
        BuddyKeyUtils.getBuddyKey(it)
    }.toSet()

    fun getChatRoomData() = Bundle(1).apply {
        // A missing room gives 0 here, while getId gives -1 for the same case.
        putLong("CHAT_ROOM", chatRoom?.id ?: 0L)
    }

    fun inviteMembers(buddyList: ArrayList<String>) {
        with(chatRoom!!) {
            invited.clear()
            // The given list replaces the pending invites, so earlier invitees who are not in
            // buddyList are dropped before the API call.
            invited = ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(buddyList.toSet()))
        }

        // This runs on the calling thread and sends the whole room with its new invited set.
        Controllers.get().im.chatApi.chatRoomApi.inviteMembers(chatRoom!!)
    }

    /**
     * A missing room reads as ALL, so the screen shows "all new messages" before loading.
     */
    fun getNotificationValue(): String = when(chatRoom?.notificationsLevel ?: ChatRoomNotificationLevel.ALL) {
        ChatRoomNotificationLevel.ALL -> {
            context.getString(R.string.tAllNewMessages)
        }
        ChatRoomNotificationLevel.MENTIONS -> {
            context.getString(R.string.tMentions)
        }
        ChatRoomNotificationLevel.MUTE -> {
            context.getString(R.string.tMute)
        }
    }

    fun isPublic() = chatRoom?.publicRoom ?: false

    fun isUserOwner() = chatRoom?.isUserOwner ?: false

    fun cleanup() {
        // After this, every getter returns its empty default until setChatId runs again.
        chatRoom = null
        creatorName = ""
    }

    fun isLeft(): Boolean = chatRoom?.state == ChatRoomState.LEFT

    enum class Events : IPresenterEventTypeEnum {
        UPDATE_SCREEN,
        GO_UP;

        /**
         * Each constant is its own event type.
         */
        override fun getType(): IPresenterEventTypeEnum = this
    }
}
