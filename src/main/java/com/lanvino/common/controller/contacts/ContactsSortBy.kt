package com.lanvino.common.controller.contacts

/**
 * Which name contacts and buddies are sorted by; the raw values are those of Android's
 * contacts sort order setting and of ESetting.ContactSortOrder.
 */
enum class ContactsSortBy(val rawValue: Int) {
    FirstName(1),
    LastName(2);

    /**
     * Unset or unknown raw values, 0 included, fall back to FirstName.
     */
    companion object {
        /** Any value but LastName's sorts by first name. */
        fun fromRawIntValue(value: Int): ContactsSortBy = if (value == LastName.rawValue) LastName else FirstName
    }
}
