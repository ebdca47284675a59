/*
 * Declares the contact operations offered to callers: a stream of changed contact URIs, a fetch
 * builder, a count, Rx-wrapped create, update and remove, permission-result forwarding and
 * teardown.
 */
package com.lanvino.common.controller.contacts.local;

import android.net.Uri;
import android.support.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

public interface ContactsApi {

    Observable<Uri> getObservable();

    ContactFetcher.Builder getContact();

    Single<Integer> count();

    Single<String> createContact(@NonNull final Contact contact);

    Single<String> updateContact(@NonNull final Contact contact);

    Completable removeContact(@NonNull String contactId);

    void permissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    void destroy();

}
