package com.lanvino.voip.ui.main.im.chatroom.notifications

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/**
 * Which messages of a room notify: all, only those that mention the user, or none (mute). The
 * choice is kept here until it is saved on the room.
 */
class ChatRoomNotificationsSettingsPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        UPDATE_SCREEN,
        GO_UP;

        override fun getType(): IPresenterEventTypeEnum = this
    }

    private var chatRoom: ChatRoom? = null

    /**
     * Null until a room is loaded or a level is restored.
     */
    var activeLevel: ChatRoomNotificationLevel? = null
        set(value) {
            field = value
            // Every assignment redraws the screen, even one that sets the same value or null.
            firePresenterEvent(Events.UPDATE_SCREEN)
        }

    /**
     * Unmuting brings the room back to all messages.
     */
    var mute: Boolean
        get() = activeLevel == ChatRoomNotificationLevel.MUTE
        set(value) {
            // Muting with the value it already has does nothing, so a "mentions" level survives
            // unmute when it was not muted.
            if (value != mute) {
                activeLevel = if (value) ChatRoomNotificationLevel.MUTE else ChatRoomNotificationLevel.ALL
            }
        }

    /**
     * -1 until a room is loaded.
     */
    val id: Long
        get() = chatRoom?.id ?: -1L

    /**
     * A level already chosen (restored state) is kept; otherwise the room's own level is shown.
     */
    fun setChatId(chatRoomId: Long) {
        offloadLightWork {
            Controllers.get().im.imData.chatRoomRepo.getChatRoom(chatRoomId)?.let {
                chatRoom = it
                // A level restored before the load is not overwritten.
                activeLevel = activeLevel ?: it.notificationsLevel
            }
        }
    }

    fun actionSave() {
        offloadLightWork {
            // Without a loaded room nothing is saved, but GO_UP still fires.
            chatRoom?.let {
                // An unset level is saved as ALL.
                it.notificationsLevel = activeLevel ?: ChatRoomNotificationLevel.ALL
                Controllers.get().im.imData.chatRoomRepo.updateChatRoom(it)
            }
            firePresenterEvent(Events.GO_UP)
        }
    }
}
