package com.lanvino.common.controller.contacts.genband;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.local.Contact;

public class GenbandContactDataConversion {

    /**
     * The friend as a contact, reached at its address; it has no local ID.
     */
    @NonNull
    public static Contact getFriendsContact(@NonNull GenbandFriendDataObject friend) {
        // The empty ID marks a contact the contacts provider does not store; the friend's address
        // becomes its SIP address.
        Contact contact = new Contact(Contact.Type.FRIEND, "");
        contact.setDisplayName(friend.getDisplayName());
        contact.setFirstName(friend.getFirstName());
        contact.setLastName(friend.getLastName());
        contact.setSipAddress(friend.getAddress());
        return contact;
    }
}
