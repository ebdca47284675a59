// Stand-in for Android's contacts provider (ContactsContract), which Robolectric does not have: keeps contacts, raw_contacts and data in SQLite and answers PHONE_NUMBERS_EQUAL.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves ContactsContract's contacts, contacts/#, raw_contacts, raw_contacts/#, data and
 * data/phones, in one in-memory database. Each raw contact is its own contact (no aggregation),
 * or has none when its aggregation mode is disabled, as on Android;
 * a contact's display name is the display name of its structured name row. Register it for
 * ContactsContract.AUTHORITY, e.g. with Robolectric.setupContentProvider.
 * PHONE_NUMBERS_EQUAL(column, ?) in a selection is compared with PhoneNumberUtils.compare.
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int RAW_CONTACT = 4;
    private static final int DATA = 5;
    private static final int PHONES = 6;

    private static final Pattern PHONE_NUMBERS_EQUAL = Pattern.compile("PHONE_NUMBERS_EQUAL\\(\\s*(\\w+)\\s*,\\s*\\?\\s*\\)");

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        String authority = ContactsContract.AUTHORITY;
        mMatcher.addURI(authority, "contacts", CONTACTS);
        mMatcher.addURI(authority, "contacts/#", CONTACT);
        mMatcher.addURI(authority, "raw_contacts", RAW_CONTACTS);
        mMatcher.addURI(authority, "raw_contacts/#", RAW_CONTACT);
        mMatcher.addURI(authority, "data", DATA);
        mMatcher.addURI(authority, "data/phones", PHONES);
        // A null name gives an in-memory database, so these contacts last only as long as this
        // helper, unlike the device's stored contacts.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " photo_uri TEXT, photo_thumb_uri TEXT, custom_ringtone TEXT, contact_last_updated_timestamp INTEGER)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, account_name TEXT, aggregation_mode INTEGER)");
                StringBuilder dataColumns = new StringBuilder();
                for (int i = 1; i <= 14; i++) {
                    dataColumns.append(", data").append(i).append(" TEXT");
                }
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL" + dataColumns + ", data15 BLOB)");
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                        + " contacts.display_name AS display_name, contacts.photo_uri AS photo_uri,"
                        + " contacts.photo_thumb_uri AS photo_thumb_uri, contacts.custom_ringtone AS custom_ringtone"
                        + " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id"
                        + " JOIN contacts ON contacts._id = raw_contacts.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = withPhoneNumbersEqual(selection, selectionArgs, args);
        String table;
        switch (mMatcher.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT:
                table = "contacts";
                where = and("_id = ?", where, uri.getLastPathSegment(), args);
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case RAW_CONTACT:
                table = "raw_contacts";
                where = and("_id = ?", where, uri.getLastPathSegment(), args);
                break;
            case DATA:
                table = "view_data";
                break;
            case PHONES:
                table = "view_data";
                where = and("mimetype = ?", where, Phone.CONTENT_ITEM_TYPE, args);
                break;
            default:
                // Only these six URIs are matched; other URIs the platform provider serves, such
                // as phone lookup and groups, throw here.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mHelper.getReadableDatabase().query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri inserted;
        switch (mMatcher.match(uri)) {
            case RAW_CONTACTS:
                // Each raw contact gets a new contact of its own, where the platform would join
                // raw contacts with matching names or numbers into one.
                if (!Integer.valueOf(ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED).equals(values.getAsInteger("aggregation_mode"))) {
                    ContentValues contact = new ContentValues();
                    contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
                    values.put("contact_id", db.insertOrThrow("contacts", null, contact));
                }
                inserted = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, values));
                break;
            case DATA:
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))
                        && TextUtils.isEmpty(values.getAsString(StructuredName.DISPLAY_NAME))) {
                    String given = values.getAsString(StructuredName.GIVEN_NAME);
                    String family = values.getAsString(StructuredName.FAMILY_NAME);
                    // Only given and family name make the display name; a given name of Ann with
                    // no family name trims to Ann. The platform also uses prefix, middle name and
                    // suffix.
                    values.put(StructuredName.DISPLAY_NAME, ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim());
                }
                long id = db.insertOrThrow("data", null, values);
                updateContact(db, contactIdOfRaw(db, values.getAsString("raw_contact_id")));
                inserted = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChange();
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        List<String> args = new ArrayList<>();
        String where = withPhoneNumbersEqual(selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        int count = 0;
        switch (mMatcher.match(uri)) {
            case DATA:
                List<String> dataIds = new ArrayList<>();
                List<String> contactIds = new ArrayList<>();
                try (Cursor cursor = db.query("view_data", new String[]{"_id", "contact_id"}, where, whereArgs, null, null, null)) {
                    while (cursor.moveToNext()) {
                        dataIds.add(cursor.getString(0));
                        contactIds.add(cursor.getString(1));
                    }
                }
                for (String dataId : dataIds) {
                    count += db.delete("data", "_id = ?", new String[]{dataId});
                }
                for (String contactId : contactIds) {
                    updateContact(db, contactId);
                }
                break;
            case RAW_CONTACTS:
                List<String> rawIds = new ArrayList<>();
                try (Cursor cursor = db.query("raw_contacts", new String[]{"_id"}, where, whereArgs, null, null, null)) {
                    while (cursor.moveToNext()) {
                        rawIds.add(cursor.getString(0));
                    }
                }
                for (String rawId : rawIds) {
                    db.delete("data", "raw_contact_id = ?", new String[]{rawId});
                    // Rows go at once, whereas the platform, unless the caller is a sync adapter,
                    // only marks raw contacts deleted.
                    count += db.delete("raw_contacts", "_id = ?", new String[]{rawId});
                }
                db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
                break;
            default:
                throw new IllegalArgumentException("Cannot delete from " + uri);
        }
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update fails here, while the platform provider updates contacts, raw contacts and
        // data rows.
        throw new UnsupportedOperationException("The contacts stand-in does not update rows");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI, unlike the platform provider, which names a type
        // per URI.
        return null;
    }

    /**
     * Sets the contact's display name from its structured name row and stamps the change.
     */
    private static void updateContact(SQLiteDatabase db, String contactId) {
        if (contactId == null) {
            return;
        }
        // With no structured name row the subquery gives null and the display name stays null,
        // whereas the platform falls back to other data such as a phone number or email.
        db.execSQL("UPDATE contacts SET display_name = (SELECT data1 FROM view_data WHERE contact_id = ? AND mimetype = ?),"
                        + " contact_last_updated_timestamp = ? WHERE _id = ?",
                new Object[]{contactId, StructuredName.CONTENT_ITEM_TYPE, System.currentTimeMillis(), contactId});
    }

    private static String contactIdOfRaw(SQLiteDatabase db, String rawContactId) {
        try (Cursor cursor = db.query("raw_contacts", new String[]{"contact_id"}, "_id = ?", new String[]{rawContactId}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Puts the condition in front of the selection; its argument goes in front of the others.
     */
    private static String and(String condition, String selection, String arg, List<String> args) {
        args.add(0, arg);
        return TextUtils.isEmpty(selection) ? condition : condition + " AND (" + selection + ")";
    }

    /**
     * Copies the arguments into args and turns each PHONE_NUMBERS_EQUAL(column, ?) into a list of
     * the data rows whose column holds the same phone number as the argument.
     */
    private String withPhoneNumbersEqual(String selection, String[] selectionArgs, List<String> args) {
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if (selection == null) {
            return null;
        }
        Matcher matcher = PHONE_NUMBERS_EQUAL.matcher(selection);
        while (matcher.find()) {
            int argIndex = countPlaceholders(selection.substring(0, matcher.start()));
            String number = args.remove(argIndex);
            List<String> ids = new ArrayList<>();
            try (Cursor cursor = mHelper.getReadableDatabase().query("view_data", new String[]{"_id", matcher.group(1)},
                    null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    if (PhoneNumberUtils.compare(cursor.getString(1), number)) {
                        ids.add(cursor.getString(0));
                    }
                }
            }
            args.addAll(argIndex, ids);
            String placeholders = TextUtils.join(", ", Collections.nCopies(ids.size(), "?"));
            selection = selection.substring(0, matcher.start()) + "_id IN (" + placeholders + ")" + selection.substring(matcher.end());
            matcher = PHONE_NUMBERS_EQUAL.matcher(selection);
        }
        return selection;
    }

    private static int countPlaceholders(String sql) {
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            if (sql.charAt(i) == '?') {
                count++;
            }
        }
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
