package com.lanvino.common.controller.contacts.buddy;

import android.graphics.Bitmap;

import com.lanvino.common.controller.contacts.local.Contact;

/**
 * Turns buddies into what other parts of the app show.
 */
public class BuddyConversion {

    /**
     * The buddy's vCard photo, or null.
     */
    public static Bitmap getPhoto(Buddy buddy) {
        return buddy.getAvatarIcon();
    }

    /**
     * The buddy as a contact: names, photo, presence and the nickname of its account; it has no
     * local ID.
     */
    public static Contact getContact(Buddy buddy) {
        // The empty local ID marks a contact that is not in the phone's contacts. The buddy key
        // links it back to the buddy.
        Contact contact = new Contact(Contact.Type.BUDDY, "");
        contact.setBuddyKey(buddy.getUniqueIdentifier());
        contact.setDisplayName(buddy.getDisplayName());
        contact.setFirstName(buddy.getFirstName());
        contact.setLastName(buddy.getLastName());
        contact.setPhoto(buddy.getAvatarIcon());
        contact.setPresence(buddy.getPresence());
        contact.setAccount(buddy.getAccountNickname());
        return contact;
    }
}
