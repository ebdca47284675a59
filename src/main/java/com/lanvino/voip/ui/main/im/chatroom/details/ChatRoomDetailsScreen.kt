/*
 * Shows a room that the presenter loads from the id in the arguments, and redraws every view
 * whenever the presenter fires UPDATE_SCREEN. The screen is subscribed only between start and
 * stop, so events fired while it is stopped do not reach it. The presenter's state is cleared only
 * when the screen finishes. Each action opens another screen with data taken from the presenter,
 * opens the member picker for a result, or asks the presenter to leave the room.
 */
package com.lanvino.voip.ui.main.im.chatroom.details

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomColorBuilder
import com.lanvino.common.controller.im.refactoring.roomdb.entities.getInitials
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.helpers.setVisible

/**
 * A room's details: name, description, topic, when it was created or joined, and its
 * notification level. From here the room is edited, its members listed, its notifications set,
 * members invited, or the room left. The arguments carry the room's id as "CHAT_ROOM".
 */
@Layout(R.layout.chat_room_details_screen)
class ChatRoomDetailsScreen : AbstractScreen<ChatRoomDetailsPresenter>() {

    @Inject(R.id.chat_room_details_initials)
    private lateinit var initials: TextView
    @Inject(R.id.chat_room_details_name)
    private lateinit var name: TextView
    @Inject(R.id.chat_room_details_description)
    private lateinit var description: TextView
    @Inject(R.id.chat_room_details_topic)
    private lateinit var topic: TextView
    @Inject(R.id.chat_room_details_creation_info)
    private lateinit var creationInfo: TextView
    @Inject(R.id.chat_room_details_privacy)
    private lateinit var privacy: TextView
    @Clickable
    @Inject(R.id.chat_room_details_edit)
    private lateinit var edit: TextView
    @Clickable
    @Inject(R.id.chat_room_details_members)
    private lateinit var members: TextView
    @Clickable
    @Inject(R.id.chat_room_details_notifications)
    private lateinit var notifications: TextView
    @Clickable
    @Inject(R.id.chat_room_details_invite)
    private lateinit var invite: Button
    @Clickable
    @Inject(R.id.chat_room_details_leave)
    private lateinit var leave: Button

    override fun getPresenterClass() = ChatRoomDetailsPresenter::class.java

    override fun getTitle(): String = getString(R.string.tChatRoomDetails)

    /**
     * Coming back from the edit or notification screens brings the room's id again, so the room
     * is read anew on every start.
     */
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
        // Without the key, the presenter keeps the room it had. The long is read only after the
        // key is confirmed, since getLong returns 0 for a missing key.
        bundle?.takeIf { it.containsKey("CHAT_ROOM") }?.let { presenter.setChatId(it.getLong("CHAT_ROOM")) }
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    override fun onDestroy(finishing: Boolean) {
        if (finishing) {
            presenter.cleanup()
        }
        super.onDestroy(finishing)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The edit and notifications screens get the presenter's room bundle, while the
            // members screen gets only the id under its own key.
            R.id.chat_room_details_edit -> coordinator.flow(presenter.getChatRoomData()).goTo(EScreenList.CHAT_ROOM_EDIT_SCREEN)
            R.id.chat_room_details_notifications ->
                coordinator.flow(presenter.getChatRoomData()).goTo(EScreenList.CHAT_ROOM_NOTIFICATIONS_SCREEN)
            R.id.chat_room_details_members -> coordinator.flow(Bundle(1).apply {
                putLong("KEY_CHAT_ROOM_ID", presenter.getId())
            }).goTo(EScreenList.CHAT_ROOM_MEMBERS_SCREEN)
            R.id.chat_room_details_invite -> showScreenForResult(EScreenList.CHAT_ROOM_MEMBERS_PICKER, Bundle(1).apply {
                // Everyone already active or already invited is passed to the picker as present.
                putStringArrayList("present", ArrayList(presenter.getActiveMembers() + presenter.getTentativeMembers()))
            })
            R.id.chat_room_details_leave -> presenter.leaveRoom()
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        if (sender === EScreenList.CHAT_ROOM_MEMBERS_PICKER) {
            // An empty or missing choice sends no invitation; otherwise the chosen list goes to
            // the presenter as it is.
            message.getStringArrayList("chosen")?.takeIf { it.isNotEmpty() }?.let { presenter.inviteMembers(it) }
        }
    }

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        when (event.type as ChatRoomDetailsPresenter.Events) {
            ChatRoomDetailsPresenter.Events.UPDATE_SCREEN -> updateScreen()
            // The presenter supplies the bundle that is passed back when going up.
            ChatRoomDetailsPresenter.Events.GO_UP -> coordinator.flow(event.data as Bundle).goUp()
        }
    }

    private fun updateScreen() {
        // The initials and the avatar colour both derive from the name, so renaming a room changes
        // both.
        initials.text = presenter.getName().getInitials()
        initials.setBackgroundColor(ChatRoomColorBuilder.getColorFromString(presenter.getName()))
        name.text = presenter.getName()
        description.text = presenter.getDescription()
        topic.text = presenter.getTopic()
        creationInfo.text = presenter.getCreationInfo()
        privacy.text = getString(if (presenter.isPublic()) R.string.tPublicChatRoom else R.string.tPrivateChatRoom)
        notifications.text = getString(R.string.tNotificationsValue, presenter.getNotificationValue())
        // A room that was left can only be looked at.
        val active = !presenter.isLeft()
        edit.setVisible(active)
        members.setVisible(active)
        notifications.setVisible(active)
        // Only an owner can let members into a private room.
        invite.setVisible(active && (presenter.isPublic() || presenter.isUserOwner()))
        leave.setVisible(active)
    }
}
