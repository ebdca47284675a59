/*
 * Base screen for call log lists that shows a presenter's items in a RecyclerView and reacts to
 * presenter events. onCreate builds the adapter with the presenter as its data source, onStart
 * subscribes the screen to the presenter and onStop unsubscribes it. Events refresh the list,
 * switch between the list and an empty view, show toasts, open the delete confirmation dialog, or
 * launch chooser intents to play or share a recording. Deleting goes through showDialog with the
 * item position in a Bundle and then createDialog, whose Yes button hands the position back to the
 * presenter.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.CallSuper
import android.support.annotation.MainThread
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView

import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.kotlin.setGone
import com.lanvino.common.util.kotlin.setVisible
import com.lanvino.voip.R

@Layout(R.layout.calllog_list_screen)
abstract class CallLogAbstractScreen<Presenter : CallLogAbstractPresenter> : AbstractScreen<Presenter>() {

    /**
     * Assigned only in onCreate; reading it before then throws because it is lateinit.
     */
    protected lateinit var mAdapter: CallLogListAdapter
    @Inject(R.id.calllog_list_screen_recycler_view)
    protected lateinit var mRecyclerView: RecyclerView
    @Inject(R.id.calllog_list_screen_empty_view)
    protected lateinit var mEmptyView: TextView

    /**
     * The adapter can only be created here, after the injected views exist. The presenter is the
     * adapter's data provider.
     */
    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablet mode is handed over before the adapter is built from the presenter.
        presenter.setInTabletMode(isInTabletMode)
        mAdapter = CallLogListAdapter(mRecyclerView, presenter)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Paired with unsubscribe in onStop, so the subscription spans start to stop.
        presenter.subscribe(this)
    }

    override fun onNewConfig(newConfig: Bundle?) {
        super.onNewConfig(newConfig)
        presenter.onScreenNewConfig(newConfig)
    }

    @MainThread
    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    @MainThread
    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
    }

    @CallSuper
    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        val type = event.type
        // Event types are matched by identity (===), and unmatched types are ignored; each branch
        // casts event.data, so a payload of another type throws ClassCastException.
        when {
            type === CallLogAbstractPresenter.Events.DATA_SET_CHANGED -> handleDataSetChanged()
            type === CallLogAbstractPresenter.Events.DATA_SET_UPDATED -> mAdapter.notifyDataChanged(event.data as Int)
            type === CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG -> toastLong(event.data as String)
            type === CallLogAbstractPresenter.Events.SHOW_DELETE_CALL_RECORD_CONFIRMATION -> showDeleteCallRecordConfirmationDialog(event.data as Int)
            type === CallLogAbstractPresenter.Events.SHOW_PLAY_RECORD_VIEW -> showPlayRecordActivity(event.data as Uri)
            type === CallLogAbstractPresenter.Events.SHOW_SHARE_RECORD_VIEW -> {
                // The cast of the Pair's type arguments is unchecked, so a wrong element type only
                // fails when first or second is passed on.
                val recordData = event.data as Pair<Uri, String>
                showShareRecordActivity(recordData.first, recordData.second)
            }
        }
    }

    override fun getTitle(): String {
        return presenter.title
    }

    private fun handleDataSetChanged() {
        mAdapter.notifyDataChanged()
        // Zero items shows the empty view and hides the list, and any other count does the
        // reverse; the menu is then invalidated so it is rebuilt for the new data.
        if (presenter.itemsCount == 0) {
            mEmptyView.setVisible()
            mRecyclerView.setGone()
        } else {
            mEmptyView.setGone()
            mRecyclerView.setVisible()
        }
        invalidateMenu()
    }

    private fun showDeleteCallRecordConfirmationDialog(itemPosition: Int) {
        val data = Bundle(1)
        data.putInt(KEY_ITEM_POSITION, itemPosition)
        // 3302: id of the delete call recording confirmation dialog
        showDialog(3302, data)
    }

    private fun showPlayRecordActivity(recordFileUri: Uri) {
        val viewIntent = Intent(Intent.ACTION_VIEW)
        viewIntent.setDataAndType(recordFileUri, "audio/*")
        // Lets the app that opens the audio read the uri.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val viewChooserIntent = Intent.createChooser(viewIntent, getString(R.string.tIntentChooserTitle))
        // Without a handler, the method only logs a warning and returns.
        if (!AndroidUtils.canHandleIntent(viewChooserIntent, activity)) {
            Log.w(TAG, "Can't handle intent $viewChooserIntent")
            return
        }
        activity.startActivity(viewChooserIntent)
    }

    private fun showShareRecordActivity(recordFileUri: Uri, additionalTextInfo: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.type = "audio/*"
        // The recording goes in EXTRA_STREAM and the caller's text in EXTRA_TEXT.
        shareIntent.putExtra(Intent.EXTRA_STREAM, recordFileUri)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tCallRecordingShareSubject))
        shareIntent.putExtra(Intent.EXTRA_TEXT, additionalTextInfo)
        val shareChooserIntent = Intent.createChooser(shareIntent, getString(R.string.tCallRecordingShareChooserTitle))
        if (!AndroidUtils.canHandleIntent(shareChooserIntent, activity)) {
            Log.w(TAG, "Can't handle intent $shareChooserIntent")
            return
        }
        activity.startActivity(shareChooserIntent)
    }

    override fun createDialog(dialogId: Int, data: Bundle?): Dialog? {
        // Same id as in showDeleteCallRecordConfirmationDialog; other ids go to the superclass.
        if (dialogId == 3302) {
            return AlertDialog.Builder(activity)
                    .setMessage(R.string.tAreYouSureToDeleteCallRecording)
                    .setPositiveButton(R.string.tYes) { _, _ ->
                        val itemPosition = data?.getInt(KEY_ITEM_POSITION) ?: -1
                        // Position is -1 when no Bundle was passed; Bundle.getInt gives 0 if the
                        // key is absent.
                        presenter.onDeleteCallRecordConfirmed(itemPosition)
                    }
                    .setNegativeButton(R.string.tNo, null)
                    .setCancelable(true)
                    .create()
        }
        return super.createDialog(dialogId, data)
    }

    companion object {

        private const val TAG = "CallLogAbstractScreen"
        /**
         * Bundle key that carries the item position from showDialog to createDialog.
         */
        const val KEY_ITEM_POSITION = "KEY_ITEM_POSITION"
    }
}
