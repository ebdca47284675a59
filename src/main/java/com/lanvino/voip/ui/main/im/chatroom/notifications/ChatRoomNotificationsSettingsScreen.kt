/*
 * Lets the user mute one chat room or pick its notification level (all messages or mentions),
 * while the presenter holds the chosen state. onStart subscribes to the presenter, restores the
 * level and chat room id from the arguments and wires the mute switch to the presenter. Presenter
 * events then drive the screen: UPDATE_SCREEN redraws the controls and GO_UP navigates back with
 * the chat room id. onSaveState writes the level and id under the same keys onStart reads, so both
 * survive recreation. Menu items either save or change the level on the presenter.
 */
package com.lanvino.voip.ui.main.im.chatroom.notifications

import android.os.Bundle
import android.support.annotation.MainThread
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Switch
import android.widget.TextView

import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R

@Layout(R.layout.chat_room_notification_settings)
@Menu(R.menu.edit_menu)
class ChatRoomNotificationsSettingsScreen<P : ChatRoomNotificationsSettingsPresenter> : AbstractScreen<P>() {

    // ======================================================================================================================
    // Injects
    // ======================================================================================================================

    @Inject(R.id.chat_room_notification_settings_mute)
    private lateinit var muteSwitch: Switch

    /**
     * Both this label and the value below open the level popup in onClick.
     */
    @Clickable
    @Inject(R.id.chat_room_notification_setting_level_label)
    private lateinit var levelLabel: TextView

    @Clickable
    @Inject(R.id.chat_room_notification_setting_level_value)
    private lateinit var levelValue: TextView

    // ======================================================================================================================
    // Lifecycle
    // ======================================================================================================================

    override fun getPresenterClass(): Class<P> {
        // Unchecked cast: the class literal is not generic in P, so this only holds while P is
        // ChatRoomNotificationsSettingsPresenter itself.
        @Suppress("UNCHECKED_CAST")
        return ChatRoomNotificationsSettingsPresenter::class.java as Class<P>
    }

    override fun onStart(arguments: Bundle?) {
        super.onStart(arguments)
        // Paired with unsubscribe in onStop, so presenter events reach the screen only while it is
        // started.
        presenter.subscribe(this)

        // Restore Level value
        arguments?.also {
            // valueOf throws IllegalArgumentException for a name that is not an enum constant;
            // onSaveState always writes a constant name here.
            it.getString(NOTIFICATION_ACTIVE_LEVEL_ID)?.run {
                presenter.activeLevel = ChatRoomNotificationLevel.valueOf(this)
            }
        }

        // Restore ChatRoom data
        arguments?.also {
            // A missing key yields -1L, which is passed to setChatId unchanged.
            val chatRoomId = it.getLong("CHAT_ROOM", -1L)
            presenter.setChatId(chatRoomId)
        }

        // Android also calls this listener when updateScreen changes isChecked, so the shown value
        // is written back to presenter.mute.
        muteSwitch.setOnCheckedChangeListener { _, isChecked -> presenter.mute = isChecked }
    }

    override fun onSaveState(stateBundle: Bundle) {
        stateBundle.putLong("CHAT_ROOM", presenter.id)
        // A null level is saved as ALL, which matches how updateScreen draws a null level.
        stateBundle.putString(NOTIFICATION_ACTIVE_LEVEL_ID, presenter.activeLevel?.name ?: ChatRoomNotificationLevel.ALL.name)
        super.onSaveState(stateBundle)
    }

    override fun onStop(aFinishing: Boolean) {
        super.onStop(aFinishing)
        presenter.unsubscribe()
    }

    override fun onDestroy(aFinishing: Boolean) {
        super.onDestroy(aFinishing)
        // The presenter is destroyed only when the screen is finishing, so it and its state
        // outlive a plain recreation.
        if (aFinishing) {
            destroyPresenter()
        }
    }

    // ======================================================================================================================
    // Clicks
    // ======================================================================================================================

    override fun onClick(v: View) {
        when (v.id) {
            // The label and the value both open the level menu.
            R.id.chat_room_notification_setting_level_label, R.id.chat_room_notification_setting_level_value -> showPopupMenu(R.menu.chat_room_notifications_level, levelLabel, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
        }
        // The base class still gets every click after the level popup is handled.
        super.onClick(v)
    }


    // ======================================================================================================================
    // Menu
    // ======================================================================================================================

    override fun updateMenuItems(menu: android.view.Menu, key: String?) {
        super.updateMenuItems(menu, key)
        // Removing discard leaves save as the only edit action.
        menu.removeItem(R.id.mi_edit_discard)
    }

    @MainThread
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // Handles both the edit menu's save and the level popup's items; MUTE is not offered here
        // and is set only through the switch.
        when (menuItem.itemId) {
            R.id.mi_edit_save -> presenter.actionSave()
            R.id.chat_room_notifications_all -> presenter.activeLevel = ChatRoomNotificationLevel.ALL
            R.id.chat_room_notifications_mentions -> presenter.activeLevel = ChatRoomNotificationLevel.MENTIONS
            else -> return super.onMenuItemClick(menuItem)
        }
        // Returning true marks the item as consumed; unknown items went to the base class instead.
        return true
    }

    // ======================================================================================================================
    // Events
    // ======================================================================================================================

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        // Any event whose type is not this presenter's Events enum makes this cast throw
        // ClassCastException.
        val type = event.type as ChatRoomNotificationsSettingsPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + type.name)
        when (type) {
            ChatRoomNotificationsSettingsPresenter.Events.UPDATE_SCREEN -> updateScreen()
            ChatRoomNotificationsSettingsPresenter.Events.GO_UP -> {
                // The previous screen receives the chat room id under the same "CHAT_ROOM" key
                // this screen reads.
                val arguments = Bundle(1).also {
                    it.putLong("CHAT_ROOM", presenter.id)
                }
                coordinator.flow(arguments).goBack()
            }
            else -> {
            }// no op
        }
    }

    // ======================================================================================================================
    // UI Update
    // ======================================================================================================================

    private fun updateScreen() =
            when (presenter.activeLevel) {
                // A level that is not yet set is drawn the same as ALL.
                null,
                ChatRoomNotificationLevel.ALL -> {
                    muteSwitch.isChecked = false
                    levelValue.text = getString(R.string.tAllNewMessages)
                    levelValue.visibility = View.VISIBLE
                    levelLabel.visibility = View.VISIBLE
                }

                // When muted the level label and value are hidden, since the level does not apply.
                ChatRoomNotificationLevel.MUTE -> {
                    muteSwitch.isChecked = true
                    levelValue.visibility = View.GONE
                    levelLabel.visibility = View.GONE
                }

                ChatRoomNotificationLevel.MENTIONS -> {
                    muteSwitch.isChecked = false
                    levelValue.text = getString(R.string.tMentions)
                    levelValue.visibility = View.VISIBLE
                    levelLabel.visibility = View.VISIBLE
                }
            }

    // ======================================================================================================================
    // Other
    // ======================================================================================================================

    override fun getTitle(): String {
        return getString(R.string.tNotifications)
    }

    // ======================================================================================================================
    // Static
    // ======================================================================================================================
    companion object {
        private const val TAG = "ChatRoomNotificationsSettingsScreen"

        /**
         * Public so callers can put the starting level name into this screen's arguments under
         * this key.
         */
        const val NOTIFICATION_ACTIVE_LEVEL_ID = "NOTIFICATION_ACTIVE_LEVEL_ID"
    }

}
