/*
 * Immutable holder of one friend's address and names, set once and only read afterwards;
 * GenbandContactDataConversion copies all four values into a FRIEND contact, with the address
 * becoming its SIP address.
 */
package com.lanvino.common.controller.contacts.genband;

/**
 * A friend of a Genband account: the friend's address (user@domain) and names.
 */
public class GenbandFriendDataObject {

    private final String mAddress;
    private final String mDisplayName;
    private final String mFirstName;
    private final String mLastName;

    /**
     * Values are stored as given, with no check, so any of them may be null.
     */
    public GenbandFriendDataObject(String address, String displayName, String firstName, String lastName) {
        mAddress = address;
        mDisplayName = displayName;
        mFirstName = firstName;
        mLastName = lastName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }
}
