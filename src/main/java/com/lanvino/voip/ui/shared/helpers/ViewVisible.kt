/*
 * Reads and writes visibility as a Boolean; a view set INVISIBLE elsewhere reads as false too.
 */
package com.lanvino.voip.ui.shared.helpers

import android.view.View

/** false means GONE */
var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
