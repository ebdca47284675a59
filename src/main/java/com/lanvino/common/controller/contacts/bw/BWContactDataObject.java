/*
 * Holds one directory contact's first and last names, fixed at construction, and orders contacts
 * by first name and then last name, ignoring case.
 */
package com.lanvino.common.controller.contacts.bw;

import android.support.annotation.NonNull;

/**
 * One contact of the BroadWorks enterprise directory; ordered by first name, then last name.
 */
public class BWContactDataObject implements Comparable<BWContactDataObject> {

    @NonNull
    private final String mFirstName;
    @NonNull
    private final String mLastName;

    public BWContactDataObject(@NonNull String firstName, @NonNull String lastName) {
        mFirstName = firstName;
        mLastName = lastName;
    }

    @NonNull
    public String getFirstName() {
        return mFirstName;
    }

    @NonNull
    public String getLastName() {
        return mLastName;
    }

    @Override
    public int compareTo(@NonNull BWContactDataObject other) {
        // For 'ann Lee' against 'Ann Kim', the first names compare equal, so the last names decide
        // and Kim sorts first.
        int byFirstName = mFirstName.compareToIgnoreCase(other.mFirstName);
        return byFirstName != 0 ? byFirstName : mLastName.compareToIgnoreCase(other.mLastName);
    }
}
