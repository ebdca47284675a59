package com.lanvino.voip.ui.main.contacts

import android.graphics.Typeface
import android.widget.TextView
import com.lanvino.common.controller.contacts.ContactsSortBy

object ContactUiHelper {

    /**
     * Bolds the name that the list is sorted by, and sets the other one in the normal style.
     */
    fun signifySortOrderWithTypeface(firstName: TextView, lastName: TextView, sortBy: ContactsSortBy) {
        val sortName = if (sortBy == ContactsSortBy.FirstName) firstName else lastName
        // Any sort order other than FirstName bolds the last name.
        val otherName = if (sortName === firstName) lastName else firstName
        // Each style is built from the view's current typeface, so its font family is kept.
        sortName.typeface = Typeface.create(sortName.typeface, Typeface.BOLD)
        otherName.typeface = Typeface.create(otherName.typeface, Typeface.NORMAL)
    }
}
