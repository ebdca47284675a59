/*
 * Turns one directory entry into an LDAP-typed contact, copying its names and company and placing
 * its email and numbers in the contact's lists.
 */
package com.lanvino.common.controller.contacts.ldap;

import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;

public class LdapContactDataConversion {

    /**
     * The directory entry as a contact; its numbers are work numbers, and it has no local ID.
     */
    @NonNull
    public static Contact getDirectoryContact(@NonNull LdapContactDataObject ldapContact) {
        Contact contact = new Contact(Contact.Type.LDAP, "");
        contact.setDisplayName(ldapContact.getDisplayName());
        contact.setFirstName(ldapContact.getFirstName());
        contact.setLastName(ldapContact.getLastName());
        contact.setCompany(ldapContact.getCompany());
        // A null or empty email adds nothing, so the email list stays empty rather than holding a
        // blank entry.
        if (!TextUtils.isEmpty(ldapContact.getEmail())) {
            contact.getEmails().add(ldapContact.getEmail());
        }
        // Each number becomes a provider-style phone number, kept in the entry's order; none go to
        // the softphone list.
        for (String number : ldapContact.getPhoneNumbers()) {
            contact.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK, number));
        }
        return contact;
    }
}
