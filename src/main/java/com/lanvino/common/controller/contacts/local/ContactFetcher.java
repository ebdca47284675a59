/*
 * Looks up one contact and hands it back through RxJava types. A Builder records either a contact
 * id or a search number (optionally with a display name), plus which kinds of contact data to
 * load. An OptionsBuilder as* call builds a ContactFetcher from that state and wraps fetch() so
 * the work runs on subscription. With an id, fetch() reads the Android contacts Data rows for that
 * contact; with a number it checks voicemail, then local sources, buddies, LDAP and friend lookups
 * in turn, and returns the first hit. A local match that also has a buddy is merged with it.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyConversion;
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contacts.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.genband.FriendUtils;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances are created only through the Builder. Every field is final, so one fetcher always
 * repeats the same lookup.
 */
public class ContactFetcher {

    private static final String TAG = ContactFetcher.class.getSimpleName();

    /**
     * Held weakly. Each lookup path calls get() and gives up with null once the context has been
     * collected.
     */
    @NonNull
    final WeakReference<Context> mContextRef;
    /**
     * Stays null if the context was already gone at construction; addExternalData and
     * searchSoftphoneDatabase check for that before use.
     */
    @Nullable
    private final ContactsDB mContactsDB;

    private final String mContactId;
    private final boolean mWithPhones;
    private final boolean mWithEmails;
    /**
     * Holds the builder's number after cleanupNumber, so "sip:1001@host" is searched as
     * "1001@host".
     */
    private final String mSearchNumber;
    private final String mSearchDisplayName;
    /**
     * Makes extension, domain, account and softphone data from ContactsDB be added to a local
     * match via addExternalData.
     */
    private final boolean mWithSoftPhones;


    /**
     * Queried against the Data table, where contact-level columns such as display name, photo and
     * ringtone repeat on every row. The meaning of DATA1-3 depends on each row's mimetype. The
     * order here must match the *_IDX constants below.
     */
    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID, // 0
            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, // 1
            ContactsContract.CommonDataKinds.Phone.MIMETYPE, // 2
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, // 3
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI, // 4
            ContactsContract.CommonDataKinds.Phone.DATA1, // 5
            ContactsContract.CommonDataKinds.Phone.DATA2, // 6
            ContactsContract.CommonDataKinds.Phone.DATA3, // 7
            ContactsContract.Data.CUSTOM_RINGTONE, // 8
    };

    /**
     * Column positions in PROJECTION; a change to one needs the same change to the other.
     */
    private static final int CONTACT_ID_IDX = 0;
    private static final int RAW_CONTACT_ID_IDX = 1;
    private static final int MIMETYPE_IDX = 2;
    private static final int DISPLAY_NAME_IDX = 3;
    private static final int PHOTO_URI_IDX = 4;
    private static final int DATA1_IDX = 5;
    private static final int DATA2_IDX = 6;
    private static final int DATA3_IDX = 7;
    private static final int CUSTOM_RINGTONE_IDX = 8;

    /**
     * Repeated once per wanted data kind and joined with OR; each "?" takes the mimetype that
     * getLocalContactDataSelection appends to the argument list in the same order.
     */
    private static final String WHERE_MIMETYPE = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?";
    private static final String WHERE_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
    /**
     * PHONE_NUMBERS_EQUAL is a SQLite function of Android's contacts provider that compares
     * numbers loosely instead of as exact strings. SipAddress.DATA1 is the same data1 column that
     * holds a phone row's number.
     */
    private static final String WHERE_PHONE_NUMBER = String.format("PHONE_NUMBERS_EQUAL(%s, ?)", ContactsContract.CommonDataKinds.SipAddress.DATA1);
    /**
     * Exact string match on data1, unlike the loose number comparison above.
     */
    private static final String WHERE_SIP_ADDRESS = String.format("(%s=?)", ContactsContract.CommonDataKinds.SipAddress.DATA1);

    private ContactFetcher(@NonNull Builder builder) {
        mContextRef = builder.contextRef;
        Context context = mContextRef.get();
        // The context is read only once here. A context lost later still leaves the DB handle
        // usable, while a context lost now leaves it null.
        mContactsDB = context != null ? ContactsDB.get(context) : null;

        mContactId = builder.id;
        // Normalised once, so every search path and the voicemail comparison see the same cleaned
        // number.
        mSearchNumber = cleanupNumber(builder.number);
        mSearchDisplayName = builder.displayName;

        mWithPhones = builder.withPhones;
        mWithEmails = builder.withEmails;
        mWithSoftPhones = builder.withSoftPhones;
    }

    /**
     * Maybe.fromCallable completes empty when fetch() returns null and signals onError when it
     * throws, for example from fetchLocalContact's rethrow.
     */
    @NonNull
    private Maybe<Contact> fetchMaybe() {
        return Maybe.fromCallable(this::fetch);
    }

    @NonNull
    private Single<Optional<Contact>> fetchSingle() {
        // A Single cannot emit null, so "no contact" is carried as an empty Optional.
        return Single.fromCallable(() -> Optional.fromNullable(fetch()));
    }

    @NonNull
    private Observable<Contact> fetchObservable() {
        // Emits at most one contact and then completes; an exception thrown by fetch() inside
        // subscribe is delivered by Observable.create as onError.
        return Observable.create(new ObservableOnSubscribe<Contact>() {
            @Override
            public void subscribe(final ObservableEmitter<Contact> e) {
                final Contact rc = ContactFetcher.this.fetch();
                if (rc != null) {
                    e.onNext(rc);
                }
                // Skips completion if the subscriber has already disposed during the fetch.
                if (!e.isDisposed()) {
                    e.onComplete();
                }
            }
        });
    }

    @Nullable
    final Contact fetch() {
        // An id takes precedence over a number if both were set on the builder. With neither one
        // set, as after byDisplayName without andNumber, the result is null without any query.
        if (!TextUtils.isEmpty(mContactId)) {
            return fetchLocalContact();
        } else if (!TextUtils.isEmpty(mSearchNumber)) {
            return findContactEverywhere();
        } else {
            return null;
        }
    }

    // ----- fetching local contact --------------------------------------------------------------
    @Nullable
    private Contact fetchLocalContact() {
        // Start time for the debug timing logs below.
        long now = System.currentTimeMillis();

        final Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return null;
        }

        if (TextUtils.isEmpty(mContactId)) {
            Log.e(TAG, "contactId is empty");
            return null;
        }

        // Without READ_CONTACTS the provider query could not run, so the method returns null
        // instead.
        if (!PermissionHandler.checkPermission(context, "android.permission.READ_CONTACTS")) {
            Log.w(TAG, "READ_CONTACTS permission not granted.");
            return null;
        }

        Contact localContact = null;

        List<String> selectionArgs = new ArrayList<>();
        // The id goes in first because WHERE_CONTACT_ID's "?" comes first in the selection;
        // getLocalContactDataSelection then appends the mimetype arguments after it.
        selectionArgs.add(mContactId);

        // With phones enabled this becomes "contact_id=? AND (mimetype=? OR mimetype=? OR
        // mimetype=? OR mimetype=?)" with args [id, name, organization, sip, phone].
        String where = String.format("%s AND (%s)", WHERE_CONTACT_ID, getLocalContactDataSelection(selectionArgs));

        try (Cursor cursor = context.getContentResolver().

                query(ContactsContract.Data.CONTENT_URI,
                        PROJECTION,
                        where,
                        selectionArgs.toArray(new String[0]),
                        null)) {

            debug("contactsTest: query time: " + (System.currentTimeMillis() - now));

            // No rows leaves localContact null, which addExternalData below accepts.
            if (cursor != null && cursor.moveToFirst()) {
                localContact = getLocalContactFromCursor(cursor);
            } else {
                debug("No contact data found for contactId = " + mContactId);
            }

        } catch (Exception e) {
            // Unlike the number searches, which log and return null, this path rethrows, so the
            // failure reaches the Rx subscriber as an error.
            Log.e(TAG, "Contacts exception", e);
            throw e;
        }

        if (mWithSoftPhones) {
            addExternalData(localContact);
        }

        debug("contactsTest: fetch time: " + (System.currentTimeMillis() - now));

        return localContact;
    }

    @NonNull
    private String getLocalContactDataSelection(@NonNull List<String> args) {
        List<String> mimetypeSql = new ArrayList<>();

        mimetypeSql.add(WHERE_MIMETYPE);
        args.add(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

        mimetypeSql.add(WHERE_MIMETYPE);
        args.add(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

        mimetypeSql.add(WHERE_MIMETYPE);
        args.add(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);

        if (mWithPhones) {
            mimetypeSql.add(WHERE_MIMETYPE);
            args.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        }
        if (mWithEmails) {
            mimetypeSql.add(WHERE_MIMETYPE);
            args.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        }

        return TextUtils.join(" OR ", mimetypeSql);
    }

    @NonNull
    private Contact getLocalContactFromCursor(@NonNull Cursor cursor) {
        long now = System.currentTimeMillis();

        Contact contact = new Contact(Contact.Type.LOCAL, cursor.getString(CONTACT_ID_IDX));
        contact.setRawId(cursor.getInt(RAW_CONTACT_ID_IDX));
        contact.setDisplayName(cursor.getString(DISPLAY_NAME_IDX));
        contact.setPhotoUri(cursor.getString(PHOTO_URI_IDX));

        String ringToneUri = cursor.getString(CUSTOM_RINGTONE_IDX);
        // A missing ringtone is stored as "" rather than null.
        contact.setRingToneUri(TextUtils.isEmpty(ringToneUri) ? "" : ringToneUri);

        do {
            final String mimeType = cursor.getString(MIMETYPE_IDX);
            switch (mimeType) {
                case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                    // For structured name rows, DATA2 is the given name and DATA3 the family name.
                    String firstName = cursor.getString(DATA2_IDX);
                    String lastName = cursor.getString(DATA3_IDX);
                    contact.setFirstName(TextUtils.isEmpty(firstName) ? "" : firstName);
                    contact.setLastName(TextUtils.isEmpty(lastName) ? "" : lastName);
                    break;

                case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                    String company = cursor.getString(DATA1_IDX);
                    contact.setCompany(TextUtils.isEmpty(company) ? "" : company);
                    break;

                case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    String phoneNumber = cursor.getString(DATA1_IDX);
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        // For phone rows, DATA2 is the numeric type and DATA3 the free-text label,
                        // which is read only for TYPE_CUSTOM.
                        int type = cursor.getInt(DATA2_IDX);
                        String label = null;
                        if (type == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM) {
                            label = cursor.getString(DATA3_IDX);
                        }

                        // skip numbers that match one already added to this contact
                        boolean noDuplicates = true;

                        for (PhoneNumber p : contact.getPhones()) {
                            // PhoneNumberUtils.compare is a loose match, so the same number
                            // written with different separators is kept once; the first row read
                            // wins.
                            if (PhoneNumberUtils.compare(p.getNumber(), phoneNumber)) {
                                noDuplicates = false;
                                break;
                            }
                        }

                        if (noDuplicates) {
                            contact.getPhones().add(new PhoneNumber(
                                    PhoneNumber.MainType.PHONE_NUMBER,
                                    type,
                                    phoneNumber,
                                    label
                            ));
                        }

                    }
                    break;

                case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                    String email = cursor.getString(DATA1_IDX);
                    // Emails are added even when empty, as "".
                    contact.getEmails().add(TextUtils.isEmpty(email) ? "" : email);
                    break;

                case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
                    final String sipAddress = cursor.getString(DATA1_IDX);
                    // Only one SIP address is kept; a later SIP row replaces an earlier one, and
                    // an empty value is stored as null.
                    contact.setSipAddress(TextUtils.isEmpty(sipAddress) ? null : sipAddress);
                    break;
            }
        } while (cursor.moveToNext() && contact.getId().equals(cursor.getString(CONTACT_ID_IDX)));

        debug("contactsTest: extract data time: " + (System.currentTimeMillis() - now));

        return contact;
    }

    /**
     * Merges app-side data held in ContactsDB under the Android contact id. A null contact is
     * accepted so that callers can pass a failed lookup straight through.
     */
    private void addExternalData(@Nullable Contact thisContact) {
        long now = System.currentTimeMillis();

        if (thisContact == null) {
            return;
        }

        if (mContactsDB == null) {
            Log.e(TAG, "mContactsDB is null!");
            return;
        }

        ContactsDB.Extension ext = mContactsDB.getExtensionObject(thisContact.getId());
        // With no extension record, the extension, domain and account fields are left as they
        // were.
        if (ext != null) {
            thisContact.setExtension(ext.number);
            thisContact.setDomain(ext.domain);
            thisContact.setAccount(ext.accountId);
        }

        // Softphones are appended to whatever list the contact already holds.
        thisContact.getSoftphones().addAll(mContactsDB.getAllSoftphones(thisContact.getId()));

        debug("contactsTest: extract external data time: " + (System.currentTimeMillis() - now));
    }


    // fetching contact, it tries to find contact in local and external data bases
    @Nullable
    private Contact findContactEverywhere() {
        final Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return null;
        }

        // Checked first, so the voicemail number is shown as voicemail even if a stored contact
        // has the same number.
        final Contact voiceMailContact = checkIfVoiceMailNumber();
        if (voiceMailContact != null) {
            return voiceMailContact;
        }

        // Thread.interrupted() also clears the flag. Each check between the slower lookups
        // abandons the search with null once the thread has been interrupted.
        if (Thread.interrupted()) {
            return null;
        }

        Contact localContact = null;

        // Without READ_CONTACTS the local search is skipped, but the buddy, LDAP and friend
        // lookups still run.
        if (PermissionHandler.checkPermission(context, "android.permission.READ_CONTACTS")) {
            localContact = findLocalContact();
        }

        if (Thread.interrupted()) {
            return null;
        }

        // An empty id sends findBuddy to a number and name search. Otherwise the buddy is looked
        // up through the local contact's stored extension.
        Contact buddyContact = findBuddy(localContact != null ? localContact.getId() : "");

        if (Thread.interrupted()) {
            return null;
        }

        if (localContact != null && buddyContact != null) {
            // A contact found in both places is returned as one LOCAL_AND_BUDDY contact.
            return mergeLocalContactWithBuddy(localContact, buddyContact);
        }

        if (localContact != null) {
            return localContact;
        }

        if (buddyContact != null) {
            return buddyContact;
        }

        if (Thread.interrupted()) {
            return null;
        }

        Contact ldapContact = findLdapContact();

        if (ldapContact != null) {
            return ldapContact;
        }

        if (Thread.interrupted()) {
            return null;
        }

        Contact genbandContact = findGenbandFriendContact();

        if (genbandContact != null) {
            return genbandContact;
        }

        return null;
    }
    
    @Nullable
    private Contact findLocalContact() {
        // Tried in order: app-side ids for the number, then Android phone rows, then Android SIP
        // address rows.
        Contact result = searchSoftphoneDatabase();

        if (result == null) {
            result = searchAndroidDatabaseByNumber();
        }

        if (result == null) {
            result = searchAndroidDatabaseBySipAddress();
        }

        if (mWithSoftPhones) {
            // Applied to whichever source matched; a null result passes through unchanged.
            addExternalData(result);
        }

        return result;
    }
    
    @Nullable
    private Contact searchSoftphoneDatabase() {
        final Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return null;
        }

        if (mContactsDB == null) {
            Log.e(TAG, "mContactsDB is null!");
            return null;
        }

        // Ids from ContactsDB for the search number; these are Android contact ids used to fetch
        // the Data rows below.
        List<String> ids = mContactsDB.getContactIds(mSearchNumber);

        if (ids.isEmpty()) {
            return null;
        }

        List<String> selection = new ArrayList<>();
        List<String> selectionArgs = new ArrayList<>();

        // With two ids and a name the selection becomes "((contact_id=? OR contact_id=?) AND
        // (display_name LIKE ?)) AND (mimetype=? OR ...)" with args [id1, id2, name,
        // mimetypes...].
        for (String id : ids) {
            selection.add(WHERE_CONTACT_ID);
            selectionArgs.add(id);
        }

        String contactIdsSelection = TextUtils.join(" OR ", selection);
        String displaySearch = contactIdsSelection;

        if (!TextUtils.isEmpty(mSearchDisplayName)) {
            // The name is used as a LIKE pattern as given: with no "%" it must match the whole
            // display name, SQLite compares ASCII letters case-insensitively, and "%" or "_" in
            // the name act as wildcards.
            selectionArgs.add(mSearchDisplayName);
            displaySearch = String.format("(%s) AND (%s LIKE ?)", contactIdsSelection, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        }

        String localContactDataSelection = getLocalContactDataSelection(selectionArgs);

        String where = String.format("(%s) AND (%s)", displaySearch, localContactDataSelection);

        try (Cursor cursor = context.getContentResolver().

                query(ContactsContract.Data.CONTENT_URI,
                        PROJECTION,
                        where,
                        selectionArgs.toArray(new String[0]),
                        null)) {

            if (cursor != null && cursor.moveToFirst()) {
                // Only the contact of the first row is returned, even when several ids match.
                return getLocalContactFromCursor(cursor);
            } else {
                debug("No softphone data found for " + mSearchNumber);
            }

        } catch (Exception e) {
            // The error is logged and swallowed; the null result lets findLocalContact go on to
            // the next source.
            Log.w(TAG, "An exception has occurred while searching for a contact within the local softphone database.", e);
        }

        return null;
    }
    
    @Nullable
    private Contact searchAndroidDatabaseByNumber() {
        final Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return null;
        }

        // This search uses the value returned by ImpsUtils.removeDomainFromAddress, while the SIP
        // search below uses the full mSearchNumber.
        final String number = ImpsUtils.removeDomainFromAddress(mSearchNumber);

        String where = WHERE_PHONE_NUMBER;

        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(number);

        if (!TextUtils.isEmpty(mSearchDisplayName)) {
            where = String.format("(%s) AND (%s LIKE ?)", where, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            selectionArgs.add(mSearchDisplayName);
        }

        // Phone.CONTENT_URI returns phone rows only, so here just the phone mimetype term can
        // match. That term is present because number searches always set withPhones.
        String localContactDataSelection = getLocalContactDataSelection(selectionArgs);

        where = String.format("(%s) AND (%s)", where, localContactDataSelection);

        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                where,
                selectionArgs.toArray(new String[0]),
                null)) {

            if (cursor != null && cursor.moveToFirst()) {
                // Phone rows hold no name, organization or email, so the found contact's rows are
                // read from Data.CONTENT_URI.
                return fetchLocalContactData(context, cursor.getString(CONTACT_ID_IDX));
            } else {
                debug("No data found for " + number + " in the Android database by number.");
            }

        } catch (Exception e) {
            Log.w(TAG, "An exception has occurred while searching for a contact within the Android database.", e);
        }

        return null;
    }

    @Nullable
    private Contact fetchLocalContactData(@NonNull Context context, @NonNull String contactId) {
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(contactId);
        String where = String.format("%s AND (%s)", WHERE_CONTACT_ID, getLocalContactDataSelection(selectionArgs));
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, PROJECTION, where, selectionArgs.toArray(new String[0]), null)) {
            return cursor != null && cursor.moveToFirst() ? getLocalContactFromCursor(cursor) : null;
        }
    }

    // Searches the phone's contact database for a contact whose SIP address entry matches the search criteria
    @Nullable
    private Contact searchAndroidDatabaseBySipAddress() {
        final Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return null;
        }

        String where = WHERE_SIP_ADDRESS;

        List<String> selectionArgs = new ArrayList<>();
        // The full cleaned search value is used here, domain included.
        selectionArgs.add(mSearchNumber);

        if (!TextUtils.isEmpty(mSearchDisplayName)) {
            where = String.format("(%s) AND (%s LIKE ?)", where, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            selectionArgs.add(mSearchDisplayName);
        }

        String localContactDataSelection = getLocalContactDataSelection(selectionArgs);

        where = String.format("(%s) AND (%s)", where, localContactDataSelection);

        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                PROJECTION,
                where,
                selectionArgs.toArray(new String[0]),
                null)) {

            if (cursor != null && cursor.moveToFirst()) {
                return getLocalContactFromCursor(cursor);
            } else {
                debug("No data found for " + mSearchNumber + " in the Android database by sip address.");
            }

        } catch (Exception e) {
            Log.w(TAG, "An exception has occurred while searching for a contact within the Android database.", e);
        }

        return null;
    }

    @Nullable
    private Contact findBuddy(@NonNull String localContactId) {
        // The empty string is how findContactEverywhere signals that no local contact was found.
        if (!TextUtils.isEmpty(localContactId)) {
            return fetchBuddyByContactId(localContactId);
        }

        return searchBuddyDatabase();
    }

    @Nullable
    private Contact fetchBuddyByContactId(@NonNull String contactId) {

        final Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return null;
        }

        // Obtains ContactsDB directly rather than through mContactsDB, so this path works even
        // when mContactsDB is null.
        String fullImNumber = ContactsDB.get(context).getExtensionWithDomain(contactId);
        String accountName = null;

        Account account = Controllers.get().buddy.getAccountFromImUri(fullImNumber);

        if (account != null) {
            accountName = account.getStr(EAccountSetting.Nickname);
        }

        if (fullImNumber != null && accountName != null) {
            Buddy buddy = Controllers.get().buddy.getBuddy(fullImNumber, accountName);
            return buddy != null ? BuddyConversion.getContact(buddy) : null;
        }

        return null;
    }

    @Nullable
    private Contact searchBuddyDatabase() {
        // Searches every buddy type by the cleaned number and the optional display name.
        Buddy buddy = Controllers.get().buddy.getBuddy(Buddy.EBuddyType.ALL, mSearchNumber, mSearchDisplayName);
        return buddy != null ? BuddyConversion.getContact(buddy) : null;
    }

    @Nullable
    private Contact findLdapContact() {
        // Found directory entries are converted into a Contact before being returned.
        LdapContactDataObject ldapContact = Controllers.get().ldapContact.getContact(mSearchNumber, mSearchDisplayName);

        if (ldapContact != null) {
            return LdapContactDataConversion.getDirectoryContact(ldapContact);
        }

        return null;
    }

    @Nullable
    private Contact findGenbandFriendContact() {
        // Without a primary account there is no account for the address conversion below, so the
        // lookup is skipped.
        final Account account = Controllers.get().accounts.getPrimaryAccount();
        if (account == null) {
            return null;
        }

        String userAddress = mSearchNumber;

        // The address is normalised differently depending on whether it already carries an "@"
        // part.
        if (userAddress.contains("@")) {
            userAddress = FriendUtils.replaceIpWithDomain(userAddress, account);
        } else {
            userAddress = FriendUtils.makeFullUserNameAndDomain(userAddress);
        }

        String accountNickName = account.getStr(EAccountSetting.Nickname);

        List<GenbandFriendDataObject> friendContacts = Controllers.get().genbandContact.getContactByAddress(userAddress, accountNickName);

        for (GenbandFriendDataObject friendContact : friendContacts) {
            // Returns the first friend when no name was given, or the first whose display name
            // equals the search name exactly and with case. This is stricter than the LIKE match
            // used in the local searches.
            if (TextUtils.isEmpty(mSearchDisplayName) || TextUtils.equals(friendContact.getDisplayName(), mSearchDisplayName)) {
                return GenbandContactDataConversion.getFriendsContact(friendContact);
            }
        }

        return null;
    }

    @NonNull
    private Contact mergeLocalContactWithBuddy(@NonNull Contact localContact, @NonNull Contact buddyContact) {
        Contact mergedContact = new Contact(localContact);
        mergedContact.setType(Contact.Type.LOCAL_AND_BUDDY);
        mergedContact.setBuddyKey(buddyContact.getBuddyKey());

        // The photo and its URI are replaced together so that they stay consistent.
        if (!mergedContact.hasPhoto()) {
            mergedContact.setPhoto(buddyContact.getPhoto());
            mergedContact.setPhotoUri(buddyContact.getPhotoUri());
        }

        // The first and last names are taken together with the display name so that the three
        // fields describe the same person.
        if (TextUtils.isEmpty(mergedContact.getDisplayName())) {
            mergedContact.setDisplayName(buddyContact.getDisplayName());
            mergedContact.setFirstName(buddyContact.getFirstName());
            mergedContact.setLastName(buddyContact.getLastName());
        }

        mergedContact.setPresence(buddyContact.getPresence());
        mergedContact.setAccount(buddyContact.getAccountId());

        return mergedContact;
    }

    @NonNull
    final String getContactTimestamp(@NonNull Uri contactUri) {

        String contactTimestamp = "";

        final Context context = mContextRef.get();
        if (context != null) {
            try (Cursor cursor = context.getContentResolver().query(
                    contactUri, new String[]{ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP},
                    null, null, null)) {

                if (cursor != null && cursor.moveToFirst()) {
                    contactTimestamp = cursor.getString(0);
                }

            } catch (Exception e) {
                Log.w(TAG, "An exception has occurred while getting contact's timestamp", e);
            }
        }

        return contactTimestamp;
    }

    @Nullable
    private Contact checkIfVoiceMailNumber() {
        Account account = Controllers.get().accounts.getPrimaryAccount();

        if (account != null) {
            String voiceMailNumber = Controllers.get().phone.getVoiceMailNumber(account.getStr(EAccountSetting.Nickname));

            if (!TextUtils.isEmpty(voiceMailNumber) && voiceMailNumber.equals(mSearchNumber)) {
                Contact contact = new Contact(Contact.Type.VOICE_MAIL, "");
                final Context context = mContextRef.get();
                contact.setDisplayName(context != null ? context.getString(R.string.tVoiceMail) : "Voice Mail");
                return contact;
            }
        }

        return null;
    }

    @Nullable
    private static String cleanupNumber(@Nullable String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        int colonIndex = number.indexOf(":");

        if (colonIndex > 0) {
            int atIndex = number.indexOf("@");

            if (colonIndex < atIndex || atIndex == -1) {
                number = number.substring(colonIndex + 1);
            }
        }

        return number;
    }

    /**
     * The message string is built by callers even when debug mode suppresses the log.
     */
    static void debug(String s) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, s);
        }
    }

    //---------------------------------------
    // BUILDER CLASS
    static Builder builder(@NonNull WeakReference<Context> contextRef) {
        // A chain must call byId, byNumber or byDisplayName before an OptionsBuilder's as* method
        // can build a fetcher.
        return new Builder(contextRef);
    }

    /**
     * Inner builders write through Builder.this. Each as* call builds a new ContactFetcher that
     * copies the current values, so options set afterwards affect only fetchers built later.
     */
    public static class Builder {
        @NonNull
        WeakReference<Context> contextRef;
        private String id;
        private String number;
        private String displayName;
        private boolean withPhones;
        private boolean withEmails;
        private boolean withSoftPhones;

        Builder(@NonNull WeakReference<Context> contextRef) {
            this.contextRef = contextRef;
        }

        /**
         * Only the base kinds are loaded unless phones or emails are requested through the
         * returned OptionsBuilder.
         */
        public OptionsBuilder byId(String id) {
            this.id = id;
            return new OptionsBuilder();
        }

        public ByNumberBuilder byNumber(String number) {
            // Set because searchAndroidDatabaseByNumber relies on the phone mimetype term being in
            // the selection.
            this.withPhones = true;
            this.number = number;
            return new ByNumberBuilder();
        }

        /**
         * A name alone makes fetch() return null; andNumber is needed to run a search.
         */
        public ByDisplayNameBuilder byDisplayName(String displayName) {
            this.displayName = displayName;
            return new ByDisplayNameBuilder();
        }

        public class OptionsBuilder {

            private OptionsBuilder() {
            }

            public OptionsBuilder withPhones() {
                Builder.this.withPhones = true;
                return this;
            }

            public OptionsBuilder withEmails() {
                Builder.this.withEmails = true;
                return this;
            }

            public OptionsBuilder withSoftPhones() {
                Builder.this.withSoftPhones = true;
                return this;
            }

            /**
             * Equivalent to calling withPhones, withEmails and withSoftPhones.
             */
            public OptionsBuilder withAllData() {
                Builder.this.withPhones = true;
                Builder.this.withEmails = true;
                Builder.this.withSoftPhones = true;
                return this;
            }

            public Maybe<Contact> asMaybe() {
                // The fetch is deferred: Maybe.fromCallable runs the lookup anew for each
                // subscriber.
                return new ContactFetcher(Builder.this).fetchMaybe();
            }

            public Observable<Contact> asObservable() {
                // Observable.create runs subscribe, and thus the lookup, for each subscriber.
                return new ContactFetcher(Builder.this).fetchObservable();
            }

            public Single<Optional<Contact>> asSingle() {
                // Single.fromCallable likewise runs the lookup for each subscriber.
                return new ContactFetcher(Builder.this).fetchSingle();
            }
        }

        public class ByNumberBuilder extends OptionsBuilder {

            private ByNumberBuilder() {
                super();
            }

            /**
             * Returns the plain OptionsBuilder type, so no further by-style call can follow in the
             * chain.
             */
            public OptionsBuilder andDisplayName(String displayName) {
                Builder.this.displayName = displayName;
                return this;
            }
        }

        public class ByDisplayNameBuilder extends OptionsBuilder {

            private ByDisplayNameBuilder() {
                super();
            }

            public OptionsBuilder andNumber(String number) {
                // As in byNumber, a number search includes phone rows.
                Builder.this.withPhones = true;
                // Stored raw; the ContactFetcher constructor applies cleanupNumber to it.
                Builder.this.number = number;
                return this;
            }
        }
    }
}
