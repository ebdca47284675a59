/*
 * Writes contacts into the Android contacts provider through batched ContentProviderOperations,
 * and keeps each contact's softphone numbers and extension in the local ContactsDB. createContact,
 * updateContact and removeContact each re-read the weakly held Context, check WRITE_CONTACTS and
 * then apply one provider batch. Create and update build their inserts with
 * getContactInsertOperations, where every data row points either at an existing raw contact id or,
 * by back reference, at a raw-contact insert placed at index 0. Only after a provider batch
 * succeeds does saveExternalData rewrite the local softphone and extension rows; removal deletes
 * them instead. Provider failures are logged and reported as an empty id or false.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.Log;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import static android.Manifest.permission.WRITE_CONTACTS;

class ContactManager {

    private static final String TAG = "ContactManager";

    /**
     * Selection on Data.CONTACT_ID alone, used by removeContact against RawContacts; WHERE_DATA
     * narrows it to one MIME type.
     */
    private static final String WHERE_CONTACT_ID = String.format("%s = ?", ContactsContract.Data.CONTACT_ID);
    private static final String WHERE_DATA
            = String.format("(%s) AND (%s = ?)", WHERE_CONTACT_ID, ContactsContract.Data.MIMETYPE);
    /**
     * Organization.TYPE is the generic TYPE data column shared by the common data kinds, so
     * updateContact reuses this selection for home email rows as well as work organization rows.
     */
    private static final String WHERE_DATA_TYPE = String.format("%s AND (%s = ?)", WHERE_DATA, ContactsContract.CommonDataKinds.Organization.TYPE);

    /**
     * Held weakly so this class never keeps the Context alive; every method fetches it again and
     * gives up with a log entry once it is cleared.
     */
    @NonNull
    private WeakReference<Context> mContextRef;

    ContactManager(@NonNull WeakReference<Context> contextRef) {
        mContextRef = contextRef;
    }

    /**
     * Create new local contact
     *
     * @return created contact ID (integer value as string)
     */
    @NonNull
    String createContact(@NonNull final Contact contact) {
        Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return "";
        }
        if (!PermissionHandler.checkPermission(context, WRITE_CONTACTS)) {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot create.");
            return "";
        }

        // When the contact has no raw id, the first operation is the raw-contact insert, so
        // results[0] below is the URI of the new raw contact.
        ArrayList<ContentProviderOperation> inserts = getContactInsertOperations(contact);

        Uri contactUri = null;
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, inserts);
            if (results.length > 0 && results[0] != null) {
                contactUri = results[0].uri;
            }
            // A short result array is only logged here; creation still continues as long as a URI
            // came back.
            if (results.length != inserts.size()) {
                Log.w(TAG, "Some insert operations was failed, total " + inserts.size() + ", successes " + results.length);
            }
        } catch (Exception exception) {
            Log.e(TAG, "Contacts exception", exception);
            return "";
        }

        if (contactUri == null) {
            Log.w(TAG, "URI of created contact is empty!");
            return "";
        }

        // The provider assigns the aggregate contact id itself, so the raw contact URI is queried
        // for its CONTACT_ID column, which is read as a string.
        String contactId = null;
        try (Cursor cursor = context.getContentResolver()
                .query(contactUri, new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getString(0);
            }
        } catch (Exception exception) {
            Log.e(TAG, "Contacts exception", exception);
            return "";
        }

        if (TextUtils.isEmpty(contactId)) {
            Log.w(TAG, "Contact ID is empty!");
            return "";
        }


        // Local companion data is keyed by the provider's contact id, so it can only be written
        // once that id is known.
        saveExternalData(contact, contactId);

        return contactId;
    }

    /**
     * Update local contact
     *
     * @return success state
     */
    boolean updateContact(@NonNull final Contact contact) {

        Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return false;
        }
        if (!PermissionHandler.checkPermission(context, WRITE_CONTACTS)) {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot update.");
            return false;
        }

        // This id is bound to the Data.CONTACT_ID placeholder in every delete selection below.
        String contactId = contact.getId();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Delete the data rows that are inserted again below (the raw contact itself stays)

        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(WHERE_DATA, new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                .build());

        // Only work organization rows are removed, matching the single TYPE_WORK row that the
        // insert operations add back.
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(WHERE_DATA_TYPE,
                        new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Organization.TYPE_WORK)})
                .build());

        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(WHERE_DATA, new String[]{contactId, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE})
                .build());

        // Every phone row of the contact is removed; the insert operations re-add only numbers
        // whose main type is PHONE_NUMBER.
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(WHERE_DATA, new String[]{contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
                .build());

        // Only home email rows are removed, matching the TYPE_HOME rows the insert operations
        // create.
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(WHERE_DATA_TYPE,
                        new String[]{contactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_HOME)})
                .build());

        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(WHERE_DATA, new String[]{contactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})
                .build());

        // Fill with operations for insert

        ops.addAll(getContactInsertOperations(contact));

        // Apply operations

        try {
            // Deletes and re-inserts go in one batch. Unlike createContact, a result count that
            // differs from the operation count makes the update report failure.
            ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            if (results.length != ops.size()) {
                Log.w(TAG, "Some operations were failed, total " + ops.size() + ", successes " + results.length);
                return false;
            }

        } catch (Exception exception) {
            Log.e(TAG, "Contacts exception", exception);
            return false;
        }

        // Runs only after a full provider batch, so the local softphone and extension rows follow
        // the provider state.
        saveExternalData(contact, contact.getId());
        return true;
    }

    /**
     * Remove local contact
     * (remove companion data for the contact from local database)
     *
     * @return success state
     */
    boolean removeContact(@NonNull String contactId) {
        Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return false;
        }
        if (!PermissionHandler.checkPermission(context, WRITE_CONTACTS)) {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot delete.");
            return false;
        }

        ArrayList<ContentProviderOperation> deletions = new ArrayList<>();

        // Deletes every raw contact whose CONTACT_ID matches, so all raw contacts aggregated under
        // this contact go together.
        deletions.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(WHERE_CONTACT_ID, new String[]{contactId})
                .build());

        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, deletions);
            if (results.length != deletions.size()) {
                Log.w(TAG, "Delete operation was failed");
                return false;
            }
        } catch (Exception exception) {
            Log.e(TAG, "Contacts exception", exception);
            return false;
        }


        // Companion rows are removed only after the provider deletion has returned a result for
        // its operation.
        ContactsDB db = ContactsDB.get(context);

        db.deleteAllSoftphones(contactId);
        db.deleteExtension(contactId);

        return true;
    }

    // INTERNALS

    @NonNull
    private ArrayList<ContentProviderOperation> getContactInsertOperations(@NonNull Contact contact) {

        // Example: a contact with no raw id, a company, two phone numbers and one email yields six
        // operations: raw contact, name, organization, two phones and the email. A photo adds one
        // more after the name.
        ArrayList<ContentProviderOperation> opsToInsert = new ArrayList<>();

        // Add raw contact

        int rawId = contact.getRawId();
        // A raw id of zero or less means there is no raw contact yet. The raw insert must stay
        // first, because newInsertOperationBuilder back-references index 0, and it is created with
        // no account type or name.
        boolean insertRaw = rawId <= 0;
        if (insertRaw) {
            opsToInsert.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                    .build());
        }

        // Add name

        opsToInsert.add(newInsertOperationBuilder(rawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getDisplayName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getLastName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getFirstName())
                .build());

        // Add photo

        if (contact.hasPhoto()) {

            Context context = mContextRef.get();
            if (context != null) {

                // blockingGet blocks the calling thread until the photo loads. An empty Maybe
                // yields null, which skips the photo row.
                Bitmap bitmap = contact.getPhotoAsMaybe(context).blockingGet();
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect; the bytes go
                    // straight into the Photo.PHOTO column.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                    opsToInsert.add(newInsertOperationBuilder(rawId)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
                            .build());
                }
            }
        }

        // Add organization

        if (!TextUtils.isEmpty(contact.getCompany())) {
            opsToInsert.add(newInsertOperationBuilder(rawId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getCompany())
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }

        // Add sip address

        if (!TextUtils.isEmpty(contact.getSipAddress())) {
            opsToInsert.add(newInsertOperationBuilder(rawId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, contact.getSipAddress())
                    .build());
        }

        // Add phones

        for (PhoneNumber number : contact.getPhones()) {
            // Numbers of other main types are not written to the provider; softphones are stored
            // locally by saveExternalData.
            if (number.getMainType() == PhoneNumber.MainType.PHONE_NUMBER) {
                ContentProviderOperation.Builder numberBuilder = newInsertOperationBuilder(rawId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number.getNumber())
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, number.getSubType());

                // The free-text label is only stored for TYPE_CUSTOM, the one phone type whose
                // text lives in the LABEL column.
                if (number.getSubType() == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                    numberBuilder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, number.getSubtypeLabel());
                }

                opsToInsert.add(numberBuilder.build());
            }
        }

        // Add emails

        for (String email : contact.getEmails()) {
            // Every email is stored as TYPE_HOME, which is the type updateContact deletes before
            // re-inserting.
            opsToInsert.add(newInsertOperationBuilder(rawId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                    .build());
        }

        return opsToInsert;
    }

    /**
     * Starts a Data insert bound to its raw contact: for a raw id of zero or less it uses the
     * result of operation 0 in the same batch as RAW_CONTACT_ID, otherwise it uses the given id
     * directly.
     */
    @NonNull
    private static ContentProviderOperation.Builder newInsertOperationBuilder(int rawId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        if (rawId <= 0) {
            return builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        } else {
            return builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        }
    }

    /**
     * Replaces the local softphone and extension records for the given contact id, using the
     * Contact's current values; it does nothing when the Context has been cleared.
     */
    private void saveExternalData(@NonNull Contact contact, @NonNull String contactId) {

        Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return;
        }
        ContactsDB db = ContactsDB.get(context);


        // All softphones are cleared first, so re-saving a contact replaces its numbers instead of
        // adding duplicates; numbers with empty text are skipped.
        db.deleteAllSoftphones(contactId);

        for (PhoneNumber number : contact.getSoftphones()) {
            if (!TextUtils.isEmpty(number.getNumber())) {
                db.insertSoftphone(contactId, number.getNumber());
            }
        }

        // Save VoIP account

        if (TextUtils.isEmpty(contact.getExtension())) {
            // An empty extension clears any stored account for the contact.
            db.deleteExtension(contactId);
        } else {
            // Otherwise the extension is stored together with the contact's domain and account id.
            db.insertExtension(contactId, contact.getExtension(), contact.getDomain(), contact.getAccountId());
        }
    }

}
