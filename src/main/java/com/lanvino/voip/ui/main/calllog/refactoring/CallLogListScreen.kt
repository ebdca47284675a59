/*
 * Wires the call log list's adapter callbacks, toolbar menu, per-row context menu and confirmation
 * dialogs to the presenter, and turns the presenter's events into adapter updates, toasts, dialogs
 * and navigation. Every adapter callback passes only a row position; the presenter decides what it
 * means. Between SHOW_CONTACT_PICKER and onNewMessage, the position is kept in
 * mContactPickerPosition. The conference dialogs carry theirs in the dialog Bundle under
 * KEY_ITEM_POSITION, so each answer reaches the presenter with the row it was asked about.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * The call log: a group of calls for each number, expanded on a tap (on a tablet the tap shows the
 * group's details), with the list's delete actions in the toolbar and a group's actions in its
 * context menu.
 */
@Layout(R.layout.calllog_list_screen)
@com.lanvino.common.uiframework.annotations.Menu(R.menu.call_log_list_menu)
open class CallLogListScreen<Presenter : CallLogListPresenter> : CallLogAbstractScreen<Presenter>() {

    /** the group whose contact picker is open */
    private var mContactPickerPosition = -1

    /**
     * The cast is unchecked and always yields CallLogListPresenter's class. A subclass whose
     * Presenter is narrower must override this to get its own presenter built.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<out Presenter> = CallLogListPresenter::class.java as Class<out Presenter>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view argument is dropped; only the position goes on.
        mAdapter.onItemClickListener = { _, position -> presenter.onItemClicked(position) }
        mAdapter.onItemCallButtonClickListener = { _, position -> presenter.onItemCallButtonClicked(position) }
        mAdapter.onItemContactButtonClickListener = { _, position -> presenter.onItemContactButtonClicked(position) }
        mAdapter.onCreateContextMenuListener = { menu, _, _, position -> createContextMenu(menu, position) }
        mAdapter.onItemDeleteRecordButtonClickListener = { _, position -> presenter.onDeleteRecordButtonClicked(position) }
        mAdapter.onItemPlayRecordButtonClickListener = { _, position -> presenter.onPlayRecordButtonClicked(position) }
        mAdapter.onItemShareRecordButtonClickListener = { _, position -> presenter.onShareRecordButtonClicked(position) }
    }

    override fun updateMenuItems(menu: Menu, reason: String) {
        // The toolbar hides the per-row group. createContextMenu inflates the same menu and hides
        // the list group instead, so one menu resource serves both.
        menu.setGroupVisible(R.id.call_log_list_menu_group_item, false)
        menu.findItem(R.id.call_log_list_menu_delete_all).isVisible = presenter.isMenuDeleteAllEnabled()
        menu.findItem(R.id.call_log_list_menu_delete_missed).isVisible = presenter.isMenuDeleteMissedEnabled()
        menu.findItem(R.id.call_log_list_menu_delete_conference).isVisible = presenter.isMenuDeleteConferenceEnabled()
    }

    /**
     * Ids not handled here return false, so the click is reported as not consumed.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.call_log_list_menu_delete_all -> presenter.onMenuDeleteAll()
            R.id.call_log_list_menu_delete_missed -> presenter.onMenuDeleteMissed()
            R.id.call_log_list_menu_delete_conference -> presenter.onMenuDeleteConference()
            else -> return false
        }
        return true
    }

    private fun createContextMenu(menu: ContextMenu, position: Int) {
        // The menu is inflated anew for each long press, so visibility and listeners are set for
        // this position only.
        activity.menuInflater.inflate(R.menu.call_log_list_menu, menu)
        menu.setGroupVisible(R.id.call_log_list_menu_group_list, false)
        menu.setHeaderTitle(presenter.getContextMenuTitle(position))
        val p = presenter
        // Conference-only rows allow the conference and hosted-conference calls, and other rows
        // get the call, contact and messaging actions. Transfer and delete ignore the flag, so a
        // conference-only row shows at most conference, hosted conference, transfer and delete.
        val conferenceOnly = p.isMenuOnlyConferenceRelatedActionsAllowed(position)
        // Each entry pairs the item's visibility with its click action. Delete's visibility is the
        // only one that takes no position.
        val actions = mapOf<Int, Pair<Boolean, () -> Unit>>(
                R.id.call_log_list_menu_call to Pair(!conferenceOnly && p.isMenuCallEnabled(position), { p.onMenuCall(position) }),
                R.id.call_log_list_menu_video_call to Pair(!conferenceOnly && p.isMenuVideoCallEnabled(position), { p.onMenuVideoCall(position); Unit }),
                R.id.call_log_list_menu_prefix_call to Pair(!conferenceOnly && p.isMenuPrefixCallEnabled(position), { p.onMenuPrefixCall(position); Unit }),
                R.id.call_log_list_menu_conference_call to Pair(conferenceOnly && p.isMenuConferenceCallEnabled(position), { p.onMenuConferenceCall(position) }),
                R.id.call_log_list_menu_hosted_conference_call to Pair(conferenceOnly && p.isMenuHostedConferenceCallEnabled(position), { p.onMenuHostedConferenceCall(position) }),
                R.id.call_log_list_menu_transfer_call to Pair(p.isMenuTransferCallEnabled(position), { p.onMenuTransferCall(position) }),
                R.id.call_log_list_menu_view_contact to Pair(!conferenceOnly && p.isMenuViewContactEnabled(position), { p.onMenuViewContact(position) }),
                R.id.call_log_list_menu_add_contact to Pair(!conferenceOnly && p.isMenuAddContactEnabled(position), { p.onMenuAddContact(position) }),
                R.id.call_log_list_menu_update_contact to Pair(!conferenceOnly && p.isMenuUpdateContactEnabled(position), { p.onMenuUpdateContact(position) }),
                R.id.call_log_list_menu_send_sms to Pair(!conferenceOnly && p.isMenuSendSmsEnabled(position), { p.onMenuSendSms(position) }),
                R.id.call_log_list_menu_send_im to Pair(!conferenceOnly && p.isMenuSendImEnabled(position), { p.onMenuSendIm(position) }),
                R.id.call_log_list_menu_delete to Pair(p.isMenuDeleteEnabled(), { p.onMenuDelete(position) }))
        for ((id, action) in actions) {
            // Each id must exist in the inflated menu, since findItem's result is used without a
            // null check. Returning true marks the click as consumed.
            menu.findItem(id).setVisible(action.first).setOnMenuItemClickListener { action.second(); true }
        }
    }

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        // The when below has no else branch, so event types it does not list do nothing here after
        // the superclass call.
        super.onPresenterEvent(event)
        val data = event.data
        when (event.type) {
            // The data is a Pair of the start position and the row count, e.g. (4, 3) tells the
            // adapter that rows 4, 5 and 6 were removed.
            CallLogListPresenter.Events.DATA_SET_COLLAPSED -> (data as Pair<*, *>).let {
                mAdapter.notifyItemRangeRemoved(it.first as Int, it.second as Int)
            }
            CallLogListPresenter.Events.DATA_SET_EXPANDED -> (data as Pair<*, *>).let {
                mAdapter.notifyItemRangeInserted(it.first as Int, it.second as Int)
            }
            CallLogListPresenter.Events.SHOW_CALL_REMINDER -> toastLong(data as String)
            CallLogListPresenter.Events.SHOW_CONFERENCE_CALL_CONFIRMATION ->
                showDialog(DIALOG_CONFERENCE_CALL, Bundle().apply { putInt(KEY_ITEM_POSITION, data as Int) })
            CallLogListPresenter.Events.SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION ->
                showDialog(DIALOG_HOSTED_CONFERENCE_CALL, Bundle().apply { putInt(KEY_ITEM_POSITION, data as Int) })
            CallLogListPresenter.Events.SHOW_WEB_VIEW -> {
                // The chooser is started only if canHandleIntent finds a handler; otherwise the
                // event is dropped.
                val intent = Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(data as String)), getString(R.string.tIntentChooserTitle))
                if (AndroidUtils.canHandleIntent(intent, activity)) activity.startActivity(intent)
            }
            CallLogListPresenter.Events.SHOW_CONTACT_PICKER -> {
                // The position is kept here because the picker's answer arrives later, through
                // onNewMessage.
                mContactPickerPosition = data as Int
                showScreenForResult(EScreenList.CONTACT_PICKER)
            }
            CallLogListPresenter.Events.SHOW_PHONE_NUMBER_ACTION_PICKER -> goTo(EScreenList.PHONE_ACTION_SELECT, data as Bundle)
            CallLogListPresenter.Events.SHOW_CONTACT_EDIT -> goTo(EScreenList.CONTACT_EDIT, data as Bundle)
            CallLogListPresenter.Events.SHOW_CONTACT_DETAILS -> goTo(EScreenList.CONTACT_DISPLAY, data as Bundle)
            CallLogListPresenter.Events.SHOW_BUDDY_DETAILS -> goTo(EScreenList.BUDDY_DISPLAY, data as Bundle)
            CallLogListPresenter.Events.SHOW_CONVERSATION -> goTo(EScreenList.CONVERSATION, data as Bundle)
            CallLogListPresenter.Events.SHOW_CALL_LOG_DETAILS -> showScreenForResult(EScreenList.CALL_LOG_DETAILS, data as Bundle)
        }
    }

    /**
     * Needs a non-null Bundle, so every event routed here must carry a Bundle as its data.
     */
    private fun goTo(screen: IScreenEnum, bundle: Bundle) = mCoordinator.flow(bundle).goTo(screen)

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        // Only the first chosen id is used.
        val contactIds = message.getStringArrayList("contacts_ids")
        if (sender === EScreenList.CONTACT_PICKER && !contactIds.isNullOrEmpty() && mContactPickerPosition != -1) {
            presenter.onContactForUpdateSelected(contactIds[0], mContactPickerPosition)
        }
        // The position is reset after every message, whoever sent it, so a later picker answer
        // without a new SHOW_CONTACT_PICKER is ignored.
        mContactPickerPosition = -1
    }

    override fun createDialog(dialogId: Int, data: Bundle?): Dialog? {
        // A missing Bundle gives -1. A Bundle without the key gives 0, because that is getInt's
        // default.
        val position = data?.getInt(KEY_ITEM_POSITION) ?: -1
        return when (dialogId) {
            DIALOG_CONFERENCE_CALL -> confirmation(R.string.tCallLogConferenceCallConfirmation) { presenter.onConferenceCallConfirmed(position) }
            DIALOG_HOSTED_CONFERENCE_CALL -> confirmation(R.string.tCallLogHostedConferenceCallConfirmation) { presenter.onHostedConferenceCallConfirmed(position) }
            else -> super.createDialog(dialogId, data)
        }
    }

    /**
     * No just dismisses the dialog; only Yes runs the confirmed action.
     */
    private fun confirmation(message: Int, confirmed: () -> Unit): Dialog = AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.tYes) { _, _ -> confirmed() }
            .setNegativeButton(R.string.tNo, null)
            .create()

    companion object {
        // These ids must differ from any the superclass's createDialog handles, since unmatched
        // ids fall through to it.
        private const val DIALOG_CONFERENCE_CALL = 3303
        private const val DIALOG_HOSTED_CONFERENCE_CALL = 3304
    }
}
