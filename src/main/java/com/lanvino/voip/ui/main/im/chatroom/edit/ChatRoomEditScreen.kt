/*
 * Screen for editing a chat room's name, description and topic, with a save menu item and a
 * discard-changes dialog. Text watchers push each edit into ChatRoomEditPresenter, which holds the
 * values and answers through onPresenterEvent with field errors, a refill request, navigation or
 * the dialog. The presenter is subscribed in onStart before the watchers are attached and state is
 * restored, and it is unsubscribed in onStop. Field text and the name error are kept in the
 * saved-state bundle and put back in onStart, where restored text flows through the watchers into
 * the presenter.
 */
package com.lanvino.voip.ui.main.im.chatroom.edit

import android.app.Dialog
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R

@Layout(R.layout.chat_room_edit_screen)
@Menu(R.menu.edit_menu)
class ChatRoomEditScreen<Presenter : ChatRoomEditPresenter> : AbstractScreen<Presenter>() {

    @Inject(R.id.chat_room_edit_name)
    private lateinit var name: EditText
    @Inject(R.id.chat_room_edit_name_container)
    private lateinit var nameContainer: TextInputLayout
    @Inject(R.id.chat_room_edit_description)
    private lateinit var description: EditText
    @Inject(R.id.chat_room_edit_description_container)
    private lateinit var descriptionContainer: TextInputLayout
    @Inject(R.id.chat_room_edit_topic)
    private lateinit var topic: EditText
    @Inject(R.id.chat_room_edit_topic_container)
    private lateinit var topicContainer: TextInputLayout

    /**
     * Each watcher is created once and held in a field, so removeWatchers can detach the exact
     * instances that addWatchers attached.
     */
    private val nameWatcher = getSimpleTextWatcher(this::updateName)
    private val descriptionWatcher = getSimpleTextWatcher(this::updateDescription)
    private val topicWatcher = getSimpleTextWatcher(this::updateTopic)

    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<Presenter> {
        return ChatRoomEditPresenter::class.java as Class<Presenter>
    }

    /**
     * Restoration runs after addWatchers, so each setText below fires its watcher and hands the
     * restored text to the presenter.
     */
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        addWatchers()
        savedInstanceState?.let {
            // -1 marks a missing id, so setChatID is only called when a real id was saved.
            it.getLong("CHAT_ROOM", -1L).takeIf { dbChatRoomId -> dbChatRoomId != -1L }?.let(presenter::setChatID)
            if (it.containsKey(NAME_KEY)) {
                name.setText(it.getString(NAME_KEY, ""))
            }
            // The saved name error is applied after name.setText, because that setText runs
            // updateName, which clears the error; in the reverse order the restored error would be
            // wiped at once.
            if (it.containsKey(NAME_CONTAINER_ERROR)) {
                nameContainer.error = it.getString(NAME_CONTAINER_ERROR, "")
            }
            if (it.containsKey(TOPIC_KEY)) {
                val topicText = it.getString(TOPIC_KEY)
                topic.setText(topicText)
            }
            if (it.containsKey(DESCRIPTION_KEY)) {
                val descriptionText = it.getString(DESCRIPTION_KEY)
                description.setText(descriptionText)
            }
        }
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        // The presenter is cleaned up only when the screen is finishing; a stop or destroy without
        // finishing keeps its state.
        if (isFinishing) {
            presenter.cleanup()
        }
    }

    /**
     * Name and description are taken from the presenter, while the topic is read straight from its
     * field.
     */
    override fun onSaveState(stateBundle: Bundle) {
        stateBundle.putString(NAME_KEY, presenter.nameText)
        stateBundle.putString(DESCRIPTION_KEY, presenter.descriptionText)
        stateBundle.putString(TOPIC_KEY, topic.text.toString())
        stateBundle.putString(NAME_CONTAINER_ERROR, nameContainer.error?.toString())
        super.onSaveState(stateBundle)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // The save result arrives later as presenter events, such as CHAT_ROOM_SAVED or a name
        // error.
        if (item?.itemId == R.id.mi_edit_save) {
            presenter.handleSave()
        }
        return super.onMenuItemClick(item)
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        // The discard item is dropped before the base class updates the menu, so this screen never
        // shows it.
        menu.removeItem(R.id.mi_edit_discard)
        super.updateMenuItems(menu, updateKey)
    }

    private fun removeWatchers() {
        Log.d(TAG, "removeWatchers")
        name.removeTextChangedListener(nameWatcher)
        description.removeTextChangedListener(descriptionWatcher)
        topic.removeTextChangedListener(topicWatcher)
    }

    private fun addWatchers() {
        Log.d(TAG, "addWatcher")
        name.addTextChangedListener(nameWatcher)
        description.addTextChangedListener(descriptionWatcher)
        topic.addTextChangedListener(topicWatcher)
    }

    /**
     * Only afterTextChanged acts, passing the whole current text rather than the changed range.
     */
    private fun getSimpleTextWatcher(f: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            f(s.toString())
        }
    }

    /**
     * Any edit clears the shown error, so a validation message stays only until the user types
     * again.
     */
    private fun updateName(name: String) {
        nameContainer.error = ""
        presenter.updateName(name)
    }

    private fun updateDescription(desc: String) {
        descriptionContainer.error = ""
        presenter.updateDescription(desc)
    }

    private fun updateTopic(topic: String) {
        topicContainer.error = ""
        presenter.updateTopic(topic)
    }

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        // The cast assumes every event comes from ChatRoomEditPresenter; an event of any other
        // type makes the cast throw.
        val events = event.type as ChatRoomEditPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + events.name)
        when (events) {
            ChatRoomEditPresenter.Events.ROOM_NAME_EMPTY -> nameContainer.error = getString(R.string.tChatRoomEmptyError)
            ChatRoomEditPresenter.Events.ROOM_NAME_DUPLICATED -> nameContainer.error = getString(R.string.tChatRoomNameDuplicated)
            // The message is formatted with MAX_ROOM_NAME_SIZE so it states the limit.
            ChatRoomEditPresenter.Events.ROOM_NAME_TOO_LONG -> nameContainer.error = getString(R.string.tChatRoomNameTooLong, ChatRoomEditPresenter.MAX_ROOM_NAME_SIZE)
            ChatRoomEditPresenter.Events.UPDATE_SCREEN -> {
                updateScreen()
            }
            // Inside a dialog the holder dialog is closed; otherwise the flow goes up, with the
            // event's bundle if one came along.
            ChatRoomEditPresenter.Events.CHAT_ROOM_SAVED -> if (isInsideDialog) {
                dismissScreenHolderDialog()
            } else {
                if (event.data != null) {
                    getCoordinator()
                            .flow(event.data as Bundle)
                            .goUp()
                } else {
                    getCoordinator()
                            .flow()
                            .goUp()
                }

            }
            ChatRoomEditPresenter.Events.NO_ACTIVE_ACCOUNT -> toastShort(R.string.tAddingXmppBuddyWithoutActiveAccount)
            ChatRoomEditPresenter.Events.DISMISSED -> dismissScreen(event.data as Bundle)
            // showDialog leads to createDialog with DISCARD_CHANGES_DIALOG, which builds the
            // confirm dialog.
            ChatRoomEditPresenter.Events.SHOW_DISCARD_CHANGES_DIALOG -> showDialog(DISCARD_CHANGES_DIALOG)
            else -> {
            }
        }
    }

    private fun updateScreen() {
        // Watchers are detached so that filling the fields does not report edits back to the presenter
        removeWatchers()
        // Only the name field's enabled state follows isDataChangedEnabled; description and topic
        // stay as they are.
        name.isEnabled = presenter.isDataChangedEnabled
        name.setText(presenter.nameText)
        description.setText(presenter.descriptionText)
        topic.setText(presenter.topicText)
        addWatchers()
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == DISCARD_CHANGES_DIALOG) {
            // The dialog cannot be cancelled, so the user must pick one button: discard calls
            // forceDismissChatRoom, keep editing only closes the dialog.
            return AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.tContactEditDiscardMessage))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.tContactEditDiscardShort)) { _, _ ->
                        presenter.forceDismissChatRoom()
                    }.setNegativeButton(getString(R.string.tContactEditKeepEditing)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
        }
        return super.createDialog(which, data)
    }

    override fun getTitle() = getString(R.string.tEditChatRoom)

    @MainThread
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        presenter.handleDismissRoomBackKey()
        return true
    }

    @MainThread
    override fun onUpNavigationClicked(view: View) {
        presenter.handleDismissRoomUpKey()
    }

    /**
     * Closes the screen the same way as a save, but always with a bundle.
     */
    private fun dismissScreen(bundle: Bundle) {
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        } else {
            getCoordinator().flow(bundle).goUp()
        }
    }

    companion object {
        private const val TAG = "ChatRoomConfScreen"
        private const val NAME_KEY = "NAME"
        private const val NAME_CONTAINER_ERROR = "NAME_CONTAINER_ERROR"
        private const val DESCRIPTION_KEY = "DESCRIPTION"
        private const val TOPIC_KEY = "TOPIC"
        /**
         * Dialog id that createDialog checks to build the discard-changes dialog.
         */
        private const val DISCARD_CHANGES_DIALOG = 2
    }

}
