/*
 * Function form of the isVisible setter; false hides the view as GONE.
 */
package com.lanvino.voip.ui.shared.helpers

import android.view.View

fun View.setVisible(visible: Boolean) {
    isVisible = visible
}
