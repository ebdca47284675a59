package com.lanvino.common.controller.contacts

/**
 * Which name is shown first; the raw values are those of Android's contacts display order setting
 * and of ESetting.ContactDisplayOrder.
 */
enum class ContactNamesArrangement(val rawValue: Int) {
    FirstNameThenLastName(1),
    LastNameThenFirstName(2);

    /**
     * Raw values other than 2, such as 0 or an unknown value, fall back to FirstNameThenLastName.
     */
    companion object {
        /** Any value but LastNameThenFirstName's shows the first name first. */
        fun fromRawIntValue(value: Int): ContactNamesArrangement =
            if (value == LastNameThenFirstName.rawValue) LastNameThenFirstName else FirstNameThenLastName
    }
}
