/*
 * The screen hands the argument key to its presenter on each start, then fills the three text
 * views from the buddy the presenter resolves. A click reads that buddy from the presenter again
 * and passes the conversation screen a bundle that names it.
 */
package com.lanvino.voip.ui.main.im.buddy

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * A buddy's name, address and presence, from the buddy key "KEY_BUDDY_ID" in the arguments;
 * Message opens the conversation with the buddy.
 */
@Layout(R.layout.buddy_display_screen)
class BuddyDisplayScreen : AbstractScreen<BuddyDisplayPresenter>() {

    @Inject(R.id.buddy_display_name)
    private lateinit var name: TextView
    @Inject(R.id.buddy_display_jid)
    private lateinit var jid: TextView
    @Inject(R.id.buddy_display_presence)
    private lateinit var presence: TextView
    @Clickable
    @Inject(R.id.buddy_display_message)
    private lateinit var message: Button

    override fun getPresenterClass() = BuddyDisplayPresenter::class.java

    override fun getTitle(): String = getString(R.string.tViewContact)

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // The key is handed over before the buddy is read, so the views match this start's bundle.
        // A missing bundle or key passes null.
        presenter.setBuddyKey(bundle?.getString("KEY_BUDDY_ID"))
        // When no buddy is resolved, the views keep what the layout or an earlier start put there.
        val buddy = presenter.buddy ?: return
        name.text = buddy.displayName
        jid.text = buddy.imAddress
        val status = buddy.presence.status
        // One status value supplies both the label and the icon, and the icon goes at the left of
        // the text.
        presence.setText(status.textResId)
        presence.setCompoundDrawablesWithIntrinsicBounds(status.iconResId, 0, 0, 0)
    }

    override fun onClick(v: View) {
        // The message button is the only view marked clickable here, so every click lands here.
        // With no buddy the click does nothing.
        val buddy = presenter.buddy ?: return
        coordinator.flow(Bundle().apply {
            // The conversation screen takes a list of buddy identifiers; this list holds only this
            // buddy's.
            putStringArrayList("BUDDY_IDS", arrayListOf(buddy.uniqueIdentifier))
            putInt("CONVERSATION_TYPE", ImConversationData.TYPE_XMPP)
        }).goTo(EScreenList.CONVERSATION)
    }
}
