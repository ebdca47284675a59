/*
 * Shows call-type icons in a row: a caller calls clear and then add for each call type. Each add
 * appends a square ImageView whose drawable is chosen from the type.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.voip.R

/**
 * A row of small icons, one for each call type added, in the order added.
 */
class CallTypeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Converts 16 dp to pixels for both sides of each icon. At density 2.0 this gives 32 px, and
     * at 1.5 it gives 24, since toInt drops any fraction.
     */
    private val iconSize = (16 * resources.displayMetrics.density).toInt()

    fun clear() = removeAllViews()

    fun add(callType: CallType) {
        addView(ImageView(context).apply {
            // Any type other than INCOMING or MISSED gets the outgoing icon.
            setImageResource(when (callType) {
                CallType.INCOMING -> R.drawable.call_incoming
                CallType.MISSED -> R.drawable.call_missed
                else -> R.drawable.call_outgoing
            })
        }, LayoutParams(iconSize, iconSize))
    }
}
