/*
 * Stores softphone numbers and one extension per contact in two SQLite tables, served by one
 * helper per application context. A contact can have many softphone rows, and querySoftphones
 * reads them back grouped by contact ID in insertion order. The extension table uses the contact
 * ID as its primary key, so inserting replaces the old row. Callers obtain the helper through get,
 * and each insert, delete or query opens the database on demand.
 */
package com.lanvino.common.controller.contacts.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's own database beside the system contacts provider: the softphone numbers of each local
 * contact and its VoIP extension (number, domain and account), both keyed by the aggregate
 * contact ID.
 */
public class ContactsDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contacts_ext.db";
    private static final int DATABASE_VERSION = 1;

    private static final String SOFTPHONES = "softphones";
    private static final String EXTENSIONS = "extensions";
    private static final String CONTACT_ID = "contact_id";
    private static final String NUMBER = "number";
    private static final String DOMAIN = "domain";
    private static final String ACCOUNT_ID = "account_id";

    /** The softphone sub type, as the contact screens write it. */
    private static final int SOFTPHONE_SUB_TYPE = -999;

    private static ContactsDB sInstance;

    private final Context mContext;

    public static class Extension {
        public final String number;
        public final String domain;
        public final String accountId;

        Extension(String number, String domain, String accountId) {
            this.number = number;
            this.domain = domain;
            this.accountId = accountId;
        }
    }

    public static synchronized ContactsDB get(@NonNull Context context) {
        // Application contexts are compared by identity, so calls from any Activity of the same
        // application return the same helper.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new ContactsDB(context.getApplicationContext());
        }
        return sInstance;
    }

    private ContactsDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Softphones have their own auto-increment key, so one contact may hold several numbers,
        // even the same number twice. Extensions are keyed by the contact ID, which allows only
        // one per contact.
        db.execSQL("CREATE TABLE " + SOFTPHONES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CONTACT_ID + " TEXT NOT NULL, " + NUMBER + " TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + EXTENSIONS + " (" + CONTACT_ID + " TEXT PRIMARY KEY, "
                + NUMBER + " TEXT NOT NULL, " + DOMAIN + " TEXT, " + ACCOUNT_ID + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // SOFTPHONES

    public void insertSoftphone(@NonNull String contactId, @NonNull String number) {
        ContentValues values = new ContentValues();
        values.put(CONTACT_ID, contactId);
        values.put(NUMBER, number);
        // Each call adds a row without checking for an equal number, so a repeated call stores a
        // duplicate.
        getWritableDatabase().insert(SOFTPHONES, null, values);
    }

    public void deleteAllSoftphones(@NonNull String contactId) {
        getWritableDatabase().delete(SOFTPHONES, CONTACT_ID + " = ?", new String[]{contactId});
    }

    @NonNull
    public List<PhoneNumber> getAllSoftphones(@NonNull String contactId) {
        List<PhoneNumber> softphones = new ArrayList<>();
        // Rows come back ordered by _id, so a contact's numbers keep their insertion order, each
        // marked with the softphone main type and the fixed sub type. An unknown ID gives an empty
        // list.
        for (List<String> numbers : querySoftphones(CONTACT_ID + " = ?", contactId).values()) {
            for (String number : numbers) {
                softphones.add(new PhoneNumber(PhoneNumber.MainType.SOFTPHONE, SOFTPHONE_SUB_TYPE, number));
            }
        }
        return softphones;
    }

    /**
     * IDs of the contacts that have this softphone number.
     */
    @NonNull
    public List<String> getContactIds(@NonNull String number) {
        // A contact whose number appears in several rows is listed once, since the IDs are the
        // map's keys.
        return new ArrayList<>(querySoftphones(NUMBER + " = ?", number).keySet());
    }

    /**
     * Softphone numbers that start with the query, by contact ID.
     */
    @NonNull
    public Map<String, List<String>> getIdSoftphonePairForQuery(@NonNull String query) {
        // The query string fills both placeholders. substr takes as many leading characters as the
        // query has and compares them, so "12" matches "1234" and "12" but not "312". An empty
        // query matches every row.
        return querySoftphones("substr(" + NUMBER + ", 1, length(?)) = ?", query, query);
    }

    /**
     * Softphone numbers of the given contacts, by contact ID.
     */
    @NonNull
    public Map<String, List<String>> getIdSoftphonePairForIds(@NonNull Set<String> contactIds) {
        // All rows are read, then the map is cut down to the given IDs. Removing keys through
        // keySet removes their entries, and the remaining keys keep their _id order.
        Map<String, List<String>> pairs = querySoftphones(null);
        pairs.keySet().retainAll(contactIds);
        return pairs;
    }

    @NonNull
    private Map<String, List<String>> querySoftphones(@Nullable String selection, String... selectionArgs) {
        Map<String, List<String>> pairs = new LinkedHashMap<>();
        try (Cursor cursor = getReadableDatabase().query(SOFTPHONES, new String[]{CONTACT_ID, NUMBER},
                selection, selectionArgs, null, null, "_id")) {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(0);
                List<String> numbers = pairs.get(contactId);
                if (numbers == null) {
                    numbers = new ArrayList<>();
                    pairs.put(contactId, numbers);
                }
                numbers.add(cursor.getString(1));
            }
        }
        return pairs;
    }

    // EXTENSIONS

    /**
     * Stores the contact's extension, in place of any earlier one.
     */
    public void insertExtension(@NonNull String contactId, @NonNull String number, @Nullable String domain, @Nullable String accountId) {
        ContentValues values = new ContentValues();
        values.put(CONTACT_ID, contactId);
        values.put(NUMBER, number);
        values.put(DOMAIN, domain);
        values.put(ACCOUNT_ID, accountId);
        // CONFLICT_REPLACE on the contact ID key deletes the old row and writes the new one, so a
        // null domain or account here clears an earlier value.
        getWritableDatabase().insertWithOnConflict(EXTENSIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteExtension(@NonNull String contactId) {
        getWritableDatabase().delete(EXTENSIONS, CONTACT_ID + " = ?", new String[]{contactId});
    }

    @Nullable
    public Extension getExtensionObject(@NonNull String contactId) {
        try (Cursor cursor = getReadableDatabase().query(EXTENSIONS, new String[]{NUMBER, DOMAIN, ACCOUNT_ID},
                CONTACT_ID + " = ?", new String[]{contactId}, null, null, null)) {
            // Only the first row is read, since the key allows at most one; domain and account may
            // come back null.
            return cursor.moveToFirst() ? new Extension(cursor.getString(0), cursor.getString(1), cursor.getString(2)) : null;
        }
    }

    /**
     * The extension as an address, "number@domain" (the number alone without a domain); null when
     * the contact has no extension.
     */
    @Nullable
    public String getExtensionWithDomain(@NonNull String contactId) {
        Extension extension = getExtensionObject(contactId);
        if (extension == null) {
            return null;
        }
        return TextUtils.isEmpty(extension.domain) ? extension.number : extension.number + "@" + extension.domain;
    }
}
