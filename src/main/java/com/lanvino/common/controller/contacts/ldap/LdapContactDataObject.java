/*
 * Immutable record of one directory entry. LdapContactController reads it to match numbers, and
 * LdapContactDataConversion reads it to build a contact.
 */
package com.lanvino.common.controller.contacts.ldap;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of an LDAP directory.
 */
public class LdapContactDataObject {

    private final String mDisplayName;
    private final String mFirstName;
    private final String mLastName;
    private final String mCompany;
    private final String mEmail;
    @NonNull
    private final List<String> mPhoneNumbers;

    public LdapContactDataObject(String displayName, String firstName, String lastName, String company, String email,
                                 @NonNull List<String> phoneNumbers) {
        mDisplayName = displayName;
        mFirstName = firstName;
        mLastName = lastName;
        mCompany = company;
        mEmail = email;
        // The caller's list is copied, so later changes to it do not reach this entry; null
        // elements are kept as given.
        mPhoneNumbers = new ArrayList<>(phoneNumbers);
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

    public String getCompany() {
        return mCompany;
    }

    public String getEmail() {
        return mEmail;
    }

    @NonNull
    public List<String> getPhoneNumbers() {
        // Returns the internal list itself, not a copy, so a caller that changes it changes this
        // entry.
        return mPhoneNumbers;
    }
}
