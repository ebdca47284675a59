package com.lanvino.common.controller.contacts.buddy;

import com.lanvino.common.controller.contacts.ContactsSortBy;

import java.util.Comparator;

/**
 * Orders buddies by the name the sort setting picks, then by the other name, ignoring case; a
 * buddy without that name is placed by its display name.
 */
public class BuddyComparator implements Comparator<Buddy> {

    private final ContactsSortBy mSortBy;

    public BuddyComparator(ContactsSortBy sortBy) {
        mSortBy = sortBy;
    }

    @Override
    public int compare(Buddy a, Buddy b) {
        // A buddy without the chosen name is placed by its display name, which may be its address.
        int result = sortKey(a).compareToIgnoreCase(sortKey(b));
        if (result == 0) {
            result = otherName(a).compareToIgnoreCase(otherName(b));
        }
        // Last tie-break. Buddies whose display names are equal, ignoring case, compare as 0 and
        // keep their order in a stable sort.
        return result != 0 ? result : a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
    }

    private String sortKey(Buddy buddy) {
        String name = mSortBy == ContactsSortBy.LastName ? buddy.getLastName() : buddy.getFirstName();
        return name.isEmpty() ? buddy.getDisplayName() : name;
    }

    private String otherName(Buddy buddy) {
        return mSortBy == ContactsSortBy.LastName ? buddy.getFirstName() : buddy.getLastName();
    }
}
