/*
 * Holds one grouped call-log row: a number, date, account and contact display state, plus the call
 * types and CallLogContentItem entries gathered under it.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.lanvino.common.controller.calllog.db.CallType

/**
 * Both lists start as a new empty ArrayList per instance, and copy() passes the same list objects
 * along rather than duplicating them.
 */
data class CallLogGroupItem(override val id: String,
                       val number: String,
                       var numberType: String = "",
                       var displayName: String = "",
                       val date: Long,
                       var contactId: String = "",
                       var contactPhoto: Bitmap? = null,
                       var contactPresence: Drawable? = null,
                       var isContactPresenceVisible: Boolean = false,
                       var isCallButtonVisible: Boolean = true,
                       val callTypes: MutableList<CallType> = ArrayList(),
                       val items : MutableList<CallLogContentItem> = ArrayList(),
                       val accountId : Int,
                       val accountDomain: String,
                       val remoteDomain: String,
                       val hostedCollab: Boolean,
                       var externalId: String = ""
) : CallLogItemModel() {

    override val isGroup = true
    /**
     * Body properties are excluded from equals, hashCode, copy and toString, so a copy starts
     * unexpanded and unselected.
     */
    var isExpanded = false
    var isSelected = false

}
