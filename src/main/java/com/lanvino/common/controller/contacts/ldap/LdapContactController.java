/*
 * Finds one directory entry by phone number, optionally narrowed by display name, in a list that
 * several threads may use. The controller also serves as its own events interface.
 */
package com.lanvino.common.controller.contacts.ldap;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lanvino.common.controller.RCtrlBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers lookups from the LDAP directory entries it holds; none are held until a directory is
 * configured.
 */
public class LdapContactController extends RCtrlBase<Object, ILdapContactCtrlEvents> implements ILdapContactCtrlEvents {

    /**
     * A synchronized list locks each single call but not a loop over it, so a loop must hold the
     * list's own lock, as getContact does.
     */
    @NonNull
    private final List<LdapContactDataObject> mContacts = Collections.synchronizedList(new ArrayList<>());

    public LdapContactController(@NonNull Context context) {
        super(context);
    }

    @Override
    public ILdapContactCtrlEvents getEvents() {
        return this;
    }

    @Nullable
    @Override
    public LdapContactDataObject getContact(String number, @Nullable String displayName) {
        // The first entry in list order wins. An entry qualifies when no display name is given or
        // the names are equal, and when any of its numbers matches by PhoneNumberUtils.compare,
        // which ignores separators such as dashes.
        synchronized (mContacts) {
            for (LdapContactDataObject contact : mContacts) {
                if (TextUtils.isEmpty(displayName) || TextUtils.equals(displayName, contact.getDisplayName())) {
                    for (String contactNumber : contact.getPhoneNumbers()) {
                        if (PhoneNumberUtils.compare(contactNumber, number)) {
                            return contact;
                        }
                    }
                }
            }
        }
        return null;
    }
}
