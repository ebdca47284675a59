package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Reads local contacts of the system contacts provider for lists.
 */
public class ContactDataProvider {

    /**
     * The order sets the column indexes that callers read: 0 for the name, 1 for the thumbnail.
     */
    private static final String[] CONTACT_ROW_PROJECTION = {
            ContactsContract.Contacts.DISPLAY_NAME, // 0
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, // 1
    };

    /**
     * The contact's display name (column 0) and photo thumbnail URI (column 1); the caller closes
     * the cursor.
     */
    @Nullable
    public static Cursor getContactRow(@NonNull String contactId, @NonNull ContentResolver resolver) {
        // The id goes in as a selection argument, not into the SQL text; an unknown id gives an
        // empty cursor.
        return resolver.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_ROW_PROJECTION,
                ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null);
    }
}
