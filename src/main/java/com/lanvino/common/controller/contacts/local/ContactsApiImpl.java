/*
 * Implements ContactsApi on top of ContactManager and the contacts provider, using RxJava. The
 * constructor stores the application context weakly, copies the system's contact display and sort
 * order into the app settings, and registers a ContentObserver once READ_CONTACTS is granted.
 * Observer notifications and successful create, update or remove calls all push a contact URI into
 * one serialized PublishSubject, which getObservable exposes. The Rx methods do their work only on
 * subscription and report failure as an error. destroy completes the subject and unregisters the
 * observer while the context is still reachable, then clears the reference.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contacts.ContactNamesArrangement;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.permission.PermissionRequestCode;
import com.lanvino.common.util.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import static android.Manifest.permission.READ_CONTACTS;

public class ContactsApiImpl implements ContactsApi {

    private static final String TAG = "ContactsApiImpl";

    @NonNull
    private WeakReference<Context> mContextRef;
    /**
     * Serialized because onNext is called both from the main-looper observer and from whatever
     * thread runs the Rx callables.
     */
    @NonNull
    private Subject<Uri> mBridgeObservable = PublishSubject.<Uri>create().toSerialized();

    /**
     * Stays null until registration succeeds; being non-null stops a second registration.
     */
    @Nullable
    private ContentObserver mContactsObserver;

    ContactsApiImpl(@NonNull Context context, @NonNull IController iController) {
        // The application context is stored so that the weak reference never points at a
        // short-lived component.
        mContextRef = new WeakReference<>(context.getApplicationContext());
        updateContactOrderSettings(iController.getSettingsCtrl().getEvents());
        registerObserver();
    }

    @Override
    public Observable<Uri> getObservable() {
        return mBridgeObservable;
    }

    @Override
    public ContactFetcher.Builder getContact() {
        return ContactFetcher.builder(mContextRef);
    }

    @Override
    public Single<Integer> count() {
        // The work runs on each subscription, and thrown exceptions become errors of the Single.
        return Single.fromCallable(() -> {

            Context context = mContextRef.get();

            if (context == null) {
                throw new Exception("Context is null");
            }
            if (!PermissionHandler.checkPermission(context, READ_CONTACTS)) {
                throw new Exception("READ_CONTACTS permission is not granted");
            }

            Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;

            // Queries all aggregated contacts with the default projection, and the row count is
            // the result.
            try (Cursor cursor = mContextRef.get().getContentResolver()
                    .query(contactsUri, null, null, null, null)) {
                if (cursor != null) {
                    return cursor.getCount();
                }
            } catch (Exception exception) {
                // throw exception
                throw exception;
            }

            // A null cursor is reported as zero contacts.
            return 0;
        });
    }

    @Override
    public Single<String> createContact(@NonNull final Contact contact) {

        return Single.fromCallable(() -> {
            // A new ContactManager is made per call; an empty id is its failure signal, which is
            // turned into an error here.
            String id = new ContactManager(mContextRef).createContact(contact);
            if (id.isEmpty()) {
                throw new Exception("Create contact failed");
            }
            // Subscribers are told about the new contact by its URI, built from the returned id.
            mBridgeObservable.onNext(getContactUri(id));
            return id;
        });
    }

    @Override
    public Single<String> updateContact(@NonNull final Contact contact) {

        return Single.fromCallable(() -> {
            if (new ContactManager(mContextRef).updateContact(contact)) {
                mBridgeObservable.onNext(getContactUri(contact.getId()));
                return contact.getId();
            } else {
                throw new Exception("Update contact [id = " + contact.getId() + "] failed");
            }
        });
    }

    @Override
    public Completable removeContact(@NonNull String contactId) {

        return Completable.fromAction(() -> {
            // The URI of the removed contact is still emitted so that observers can drop it.
            if (new ContactManager(mContextRef).removeContact(contactId)) {
                mBridgeObservable.onNext(getContactUri(contactId));
            } else {
                throw new Exception("Remove contact [id = " + contactId + "] failed");
            }
        });
    }

    @Override
    public void permissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first result is checked. For example, grant results of granted then denied
        // still go on to the switch.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // permission denied
            return;
        }

        Log.i(TAG, "permissionsResult: requestCode = " + requestCode
                + ", permissions = " + Arrays.toString(permissions)
                + ", grantResults = " + Arrays.toString(grantResults));

        // Each of these request codes retries registration; registerObserver checks READ_CONTACTS
        // itself and ignores a second call.
        switch (requestCode) {
            case PermissionRequestCode.CP_PERMISSION_INIT_CONTACTS:
            case PermissionRequestCode.CP_PERMISSION_ADD_CONTACT:
            case PermissionRequestCode.CP_PERMISSION_UPDATE_CONTACT:
            case PermissionRequestCode.CP_PERMISSION_VIEW_CONTACT:
                registerObserver();
                break;

            default:
                // do nothing
                break;
        }
    }

    @Override
    public void destroy() {
        unregisterObserver();
        // After this, every method sees a null context: the Rx methods fail, and the helpers log
        // and return.
        mContextRef.clear();
    }


    // INTERNALS

    private void updateContactOrderSettings(@NonNull ISettingsCtrlActions settings) {
        // Prefers the system contact display and sort order, using the stored user preferences as
        // defaults when the system values cannot be read.
        Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return;
        }

        // User preferences is default values
        final int displayOrderUserPref = settings.getInt(ESetting.ContactDisplayOrder);
        final int sortOrderUserPref = settings.getInt(ESetting.ContactSortOrder);

        // If reading the display order throws, it keeps the preference value. If only the sort
        // order read throws, the display order keeps the system value while the sort order falls
        // back to the preference.
        int displayOrder = displayOrderUserPref;
        int sortOrder;

        boolean systemOrderReadFailed;
        try {
            displayOrder = Settings.System.getInt(context.getContentResolver(), "android.contacts.DISPLAY_ORDER");
            sortOrder = Settings.System.getInt(context.getContentResolver(), "android.contacts.SORT_ORDER");
            systemOrderReadFailed = false;
        } catch (Exception exception) {
            Log.e(TAG, "Failed to get contact system order setting - " + exception);
            // User preferences is default values
            sortOrder = sortOrderUserPref;
            systemOrderReadFailed = true;
        }

        Log.i(TAG, "Display order is " + logDisplayOrder(displayOrder));
        Log.i(TAG, "Sort order is " + logSortOrder(sortOrder));

        boolean orderSettingsIsCorrect;
        // The settings are valid only when the display order is one of the two name arrangements
        // and the sort order is first or last name.
        if (displayOrder != ContactNamesArrangement.FirstNameThenLastName.getRawValue()
                && displayOrder != ContactNamesArrangement.LastNameThenFirstName.getRawValue()) {
            orderSettingsIsCorrect = false;
        } else {
            orderSettingsIsCorrect = sortOrder == ContactsSortBy.FirstName.getRawValue()
                    || sortOrder == ContactsSortBy.LastName.getRawValue();
        }

        Log.i(TAG, "Order settings valid = " + orderSettingsIsCorrect);

        // Used only to log the previous values when the system differs from the stored
        // preferences.
        boolean orderSettingsValueChanged = displayOrder != displayOrderUserPref
                || sortOrder != sortOrderUserPref;
        if (orderSettingsValueChanged) {
            Log.i(TAG, "OLD display order is " + logDisplayOrder(displayOrderUserPref));
            Log.i(TAG, "OLD sort order is " + logSortOrder(sortOrderUserPref));
        }

        // On a failed read or an unexpected value, the stored preferences stay and the user gets
        // the order buttons. Otherwise the system values overwrite the preferences.
        if (systemOrderReadFailed || !orderSettingsIsCorrect) {
            // Allow User to control order settings
            Log.i(TAG, "Contact read system order settings failed " +
                    "or it have unexpected value(s) - allow User to control it in Preferences");
            settings.set(ESetting.EnableContactOrderButtons, true);
        } else {
            settings.set(ESetting.ContactDisplayOrder, displayOrder);
            settings.set(ESetting.ContactSortOrder, sortOrder);
        }
    }

    /**
     * Turns a display-order value into a log label; anything outside the two arrangements is
     * printed with an "unexpected value" note.
     */
    private static String logDisplayOrder(int displayOrder) {
        if (displayOrder == ContactNamesArrangement.FirstNameThenLastName.getRawValue()) {
            return "1 (FIRST NAME FIRST)";
        } else if (displayOrder == ContactNamesArrangement.LastNameThenFirstName.getRawValue()) {
            return "2 (LAST NAME FIRST)";
        } else {
            return displayOrder + " (unexpected value)";
        }
    }

    /**
     * Turns a sort-order value into a log label, with the same handling for unknown values.
     */
    private static String logSortOrder(int sortOrder) {
        if (sortOrder == ContactsSortBy.FirstName.getRawValue()) {
            return "1 (BY FIRST NAME)";
        } else if (sortOrder == ContactsSortBy.LastName.getRawValue()) {
            return "2 (BY LAST NAME)";
        } else {
            return sortOrder + " (unexpected value)";
        }
    }

    private void registerObserver() {
        Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return;
        }

        if (!PermissionHandler.checkPermission(context, READ_CONTACTS)) {
            Log.d(TAG, "READ_CONTACTS permission is not granted yet");
            return;
        }

        if (mContactsObserver != null) {
            Log.d(TAG, "Contacts observer already registered");
            return;
        }

        // Callbacks run on the main looper. The one-argument onChange passes Contacts.CONTENT_URI,
        // so subscribers always receive a non-null URI.
        mContactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, ContactsContract.Contacts.CONTENT_URI);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                mBridgeObservable.onNext(uri);
            }
        };
        // With notifyForDescendants false, only changes reported for this URI or one of its
        // ancestors reach the observer, not those for single contact URIs below it.
        context.getContentResolver()
                .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mContactsObserver);
    }

    private void unregisterObserver() {
        Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return;
        }
        // Once completed, the subject ignores further onNext calls, so neither the observer nor
        // later API calls can emit after destroy.
        mBridgeObservable.onComplete();
        if (mContactsObserver != null) {
            context.getContentResolver().unregisterContentObserver(mContactsObserver);
            mContactsObserver = null;
        }
    }

    private static Uri getContactUri(@NonNull String contactId) {
        // Long.valueOf throws NumberFormatException for a non-numeric id; inside the Rx callables
        // this ends the stream with an error.
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
    }

}
