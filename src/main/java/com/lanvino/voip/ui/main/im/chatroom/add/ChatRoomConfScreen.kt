/*
 * Lets the user fill in a new room while the presenter holds the draft. Each edit is pushed to the
 * presenter as it happens, and the presenter answers with events that set field errors, redraw the
 * form from its own state, or leave the screen. The screen subscribes at creation and starts a new
 * room. Between start and stop it watches the presenter's saving flag to enable or disable save.
 * On destroy it unsubscribes, and it clears the draft only when finishing. Back and up both go to
 * the presenter, which decides how the screen is dismissed.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import android.os.Bundle
import android.support.annotation.MainThread
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Creates a room: its name, description and topic, whether it is public, and whom a private room
 * invites. Accepting stores it on the service and opens its conversation.
 */
@Layout(R.layout.chat_room_conf_screen)
@Menu(R.menu.edit_menu)
class ChatRoomConfScreen : AbstractScreen<ChatRoomConfPresenter>() {

    @Inject(R.id.chat_room_conf_initials)
    private lateinit var initials: TextView
    @Inject(R.id.chat_room_conf_name)
    private lateinit var name: EditText
    @Inject(R.id.chat_room_conf_name_container)
    private lateinit var nameContainer: TextInputLayout
    @Inject(R.id.chat_room_conf_description)
    private lateinit var description: EditText
    @Inject(R.id.chat_room_conf_description_container)
    private lateinit var descriptionContainer: TextInputLayout
    @Inject(R.id.chat_room_conf_topic)
    private lateinit var topic: EditText
    @Inject(R.id.chat_room_conf_topic_container)
    private lateinit var topicContainer: TextInputLayout
    @Inject(R.id.chat_room_conf_public)
    private lateinit var publicSwitch: Switch
    @Clickable
    @Inject(R.id.chat_room_conf_members)
    private lateinit var members: TextView

    /**
     * Mirrors the presenter's saving flag for updateMenuItems; it stays false until the first
     * value arrives.
     */
    private var saving = false

    override fun getPresenterClass() = ChatRoomConfPresenter::class.java

    override fun getTitle(): String = presenter.title

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Subscribing first lets this screen receive any event fired from setActionNew below.
        presenter.subscribe(this)
        // Each edit clears that field's error and sends the field's whole new text to the
        // presenter. A new error can come back as an event.
        name.addTextChangedListener(watcher { nameContainer.error = null; presenter.updateName(it) })
        description.addTextChangedListener(watcher { descriptionContainer.error = null; presenter.updateDescription(it) })
        topic.addTextChangedListener(watcher { topicContainer.error = null; presenter.updateTopic(it) })
        // Toggling also shows or hides the invitee row, because updateMembers reads the flag that
        // was just set.
        publicSwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter.setIsPublic(isChecked)
            updateMembers()
        }
        // This is called only on create, so the draft is started once per screen instance, not on
        // each start.
        presenter.setActionNew()
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // While a save is in flight the accept item is disabled.
        mStartStopDisposables.add(presenter.isSavingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ isSaving ->
                    saving = isSaving
                    // The flag is stored before the menu is invalidated, because updateMenuItems
                    // reads the stored value, not the stream.
                    invalidateMenu()
                }, ChatRoomConfScreenErrorConsumer))
    }

    override fun onDestroy(finishing: Boolean) {
        presenter.unsubscribe()
        // Unsubscribing happens on every destroy, but the draft is cleared only when finishing. A
        // destroy for recreation therefore keeps the entered data.
        if (finishing) {
            presenter.cleanup()
        }
        super.onDestroy(finishing)
    }

    override fun updateMenuItems(menu: android.view.Menu, reason: String?) {
        menu.removeItem(R.id.mi_edit_discard)
        // While a save is running, save stays visible but disabled, so a second accept cannot
        // start.
        menu.findItem(R.id.mi_edit_save)?.isEnabled = !saving
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.mi_edit_save) {
            // Characters that an XMPP room name cannot hold are refused before anything is sent.
            if (presenter.containsInvalidChars()) {
                // This goes through the same path as the presenter's name errors, so the message
                // lists the refused characters.
                showNameError(ChatRoomConfPresenter.Events.ROOM_NAME_INVALID_CHARACTERS)
            } else {
                // Any further checks and the save itself are left to the presenter.
                presenter.handleAccept()
            }
            return true
        }
        return super.onMenuItemClick(item)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.chat_room_conf_members) {
            val bundle = Bundle()
            // Everyone already active or already invited is passed as present. The list is copied
            // into an ArrayList because putStringArrayList takes only that type.
            bundle.putStringArrayList("present", ArrayList(presenter.getActiveMembers() + presenter.getTentativeMembers()))
            showScreenForResult(EScreenList.CHAT_ROOM_MEMBERS_PICKER, bundle)
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        if (sender === EScreenList.CHAT_ROOM_MEMBERS_PICKER) {
            // A missing result counts as nobody chosen.
            val chosen = message.getStringArrayList("chosen").orEmpty()
            // The chosen members are appended to the tentative invitees rather than replacing
            // them. For tentative [a, b] and chosen [c], the presenter gets [a, b, c]; duplicates
            // are not removed here.
            presenter.invitedMembersUpdated(presenter.getTentativeMembers().toList() + chosen)
            updateMembers()
        }
    }

    @MainThread
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // The presenter decides how to dismiss the screen. Returning true reports the key as
        // handled here.
        presenter.handleDismissRoomBackKey()
        return true
    }

    @MainThread
    override fun onUpNavigationClicked(v: View) {
        presenter.handleDismissRoomUpKey()
    }

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        when (val type = event.type as ChatRoomConfPresenter.Events) {
            ChatRoomConfPresenter.Events.ROOM_NAME_EMPTY,
            ChatRoomConfPresenter.Events.ROOM_NAME_TOO_LONG,
            ChatRoomConfPresenter.Events.ROOM_NAME_DUPLICATED,
            ChatRoomConfPresenter.Events.ROOM_NAME_INVALID_CHARACTERS -> showNameError(type)
            // The limit in the message comes from the presenter's constant, so the text and the
            // limit share one number.
            ChatRoomConfPresenter.Events.ROOM_DESCRIPTION_TOO_LONG -> descriptionContainer.error =
                    getString(R.string.tChatRoomDescriptionTooLong, ChatRoomConfPresenter.MAX_ROOM_DESCRIPTION_SIZE)
            ChatRoomConfPresenter.Events.ROOM_TOPIC_TOO_LONG -> topicContainer.error =
                    getString(R.string.tChatRoomTopicTooLong, ChatRoomConfPresenter.MAX_ROOM_TOPIC_SIZE)
            ChatRoomConfPresenter.Events.UPDATE_SCREEN -> updateScreen()
            // The initials arrive in the event's data, so only the avatar text changes, without a
            // full redraw.
            ChatRoomConfPresenter.Events.UPDATE_INITIALS -> initials.text = event.data as String
            ChatRoomConfPresenter.Events.UPDATE_AVATAR_COLOR -> initials.setBackgroundColor(presenter.getAvatarColor())
            ChatRoomConfPresenter.Events.INVALIDATE_MENU -> invalidateMenu()
            ChatRoomConfPresenter.Events.NO_ACTIVE_ACCOUNT -> toastShort(R.string.tAddingXmppBuddyWithoutActiveAccount)
            ChatRoomConfPresenter.Events.TOAST -> toastShort(event.data as String)
            ChatRoomConfPresenter.Events.DISMISSED -> coordinator.flow().goUp()
            ChatRoomConfPresenter.Events.CHAT_ROOM_SAVED -> {
                // The new room's conversation takes this screen's place.
                coordinator.flow().goUp()
                // Inside a dialog the screen only closes. Otherwise the conversation opens with
                // the bundle the presenter supplied in the event.
                if (!isInsideDialog) {
                    coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
                }
            }
            ChatRoomConfPresenter.Events.SHOW_DISCARD_CHANGES_DIALOG -> {
            }
        }
    }

    private fun showNameError(type: ChatRoomConfPresenter.Events) {
        // Every event other than the three named here falls to the invalid-characters text, which
        // lists the refused characters.
        nameContainer.error = when (type) {
            ChatRoomConfPresenter.Events.ROOM_NAME_EMPTY -> getString(R.string.tChatRoomEmptyError)
            ChatRoomConfPresenter.Events.ROOM_NAME_TOO_LONG -> getString(R.string.tChatRoomNameTooLong, ChatRoomConfPresenter.MAX_ROOM_NAME_SIZE)
            ChatRoomConfPresenter.Events.ROOM_NAME_DUPLICATED -> getString(R.string.tChatRoomNameDuplicated)
            else -> getString(R.string.tChatRoomNameInvalidCharacters, ChatRoomConfPresenter.INVALID_CHARS)
        }
    }

    private fun updateScreen() {
        // A field is rewritten only when it differs, because setText fires the watchers. They
        // would clear that field's error and send the same text back, and rewriting equal text
        // would also move the cursor.
        if (name.text.toString() != presenter.getNameText()) name.setText(presenter.getNameText())
        if (description.text.toString() != presenter.getDescriptionText()) description.setText(presenter.getDescriptionText())
        if (topic.text.toString() != presenter.getTopicText()) topic.setText(presenter.getTopicText())
        publicSwitch.isChecked = presenter.isPublicRoom()
        initials.text = presenter.getInitials()
        initials.setBackgroundColor(presenter.getAvatarColor())
        updateMembers()
    }

    /**
     * A public room invites nobody, so the invitees are offered only for a private one.
     */
    private fun updateMembers() {
        members.visibility = if (presenter.isPublicRoom()) View.GONE else View.VISIBLE
        // With no invitees, the row shows the invite prompt instead of empty text.
        members.text = presenter.getMembersText().ifEmpty { getString(R.string.tInviteMembers) }
    }

    /**
     * Only the finished text is used; the other two callbacks are empty because the interface
     * requires them.
     */
    private fun watcher(update: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            update(s.toString())
        }
    }
}
