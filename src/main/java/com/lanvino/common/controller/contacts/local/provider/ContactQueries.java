package com.lanvino.common.controller.contacts.local.provider;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Queries of the system contacts provider.
 */
public final class ContactQueries {

    /**
     * Holds constants only and is never instantiated.
     */
    private ContactQueries() {
    }

    /**
     * The phone and SIP address rows that T9 search runs through, and the columns of its result.
     */
    public static final class T9Query {

        /**
         * Data rows, one per data item, so a contact with two numbers shows up as two rows.
         */
        public static final Uri URI = ContactsContract.Data.CONTENT_URI;

        /** Selected by "mimetype=? OR mimetype=?" with SELECTION_ARGS. */
        public static final String[] PROJECTION = {
                ContactsContract.Data.CONTACT_ID, // 0
                ContactsContract.Data.DISPLAY_NAME, // 1
                ContactsContract.CommonDataKinds.Phone.NUMBER, // 2
                ContactsContract.Data.PHOTO_THUMBNAIL_URI, // 3
                ContactsContract.CommonDataKinds.Phone.TYPE, // 4
                ContactsContract.Data.MIMETYPE, // 5
        };

        /**
         * These follow the order of the two "?" in the selection: phone rows first, then SIP
         * address rows.
         */
        public static final String[] SELECTION_ARGS = {
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
        };

        /** Columns of the filtered result: id, name, number, image URI, number type, image bytes, match type. */
        public static final String[] RESULT_PROJECTION = {
                "contact_id",
                "display_name",
                "number",
                "image_uri",
                "number_type",
                "image_bytes",
                "match_type",
        };

        private T9Query() {
        }
    }
}
