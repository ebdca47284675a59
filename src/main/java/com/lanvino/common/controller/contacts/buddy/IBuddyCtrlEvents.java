/*
 * Declares the operations a buddy controller offers: looking up Buddy and XmppBuddy objects by
 * phone number, URI, key, type or account; adding, renaming and removing buddies; answering
 * subscription requests; and reading or setting the current filter type. It also exposes
 * observables for user-added buddies, roster errors and collection changes, plus a data provider
 * over Buddy items. EBuddyFilterType carries its own predicate in each constant, so a caller
 * holding the selected type can call applyFilter on every Buddy without a switch.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.ICallable;
import com.lanvino.common.util.ICollectionChangeObserver;
import com.lanvino.common.util.IObservable;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface IBuddyCtrlEvents {



    ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String aPhoneNumber);

    XmppBuddy getXmppBuddyByPhoneNumber(String aPhoneNumber);

    AddNewXmppBuddyResult addXmppBuddy(String aEMail, String aFirstName, String aLastName);

    void editBuddyName(String uri, String aFirstName, String aLastName);

    void removeBuddy(String imUri, String key, boolean deleteFromServer);

    boolean acknowledgeSubscriptionRequest(
            BuddyRequest request, IBuddyRequest.EXmppResponseType responseType);

    EBuddyFilterType getBuddyFilterType();

    void setBuddyFilterType(EBuddyFilterType aType);

    int getNumberOfContactsWithPresence();

    ArrayList<Buddy> getListOfBuddiesSorted(Buddy.EBuddyType aType);

    /**
     * Overload of the method above that also narrows the sorted list by the given availability;
     * both arguments must be non-null.
     */
    List<Buddy> getListOfBuddiesSorted(
            @NonNull Buddy.EBuddyType buddyType,
            @NonNull BuddyAvailability buddyAvailability);

    ArrayList<Buddy> getListOfAllBuddiesSorted();

    Buddy getBuddy(String aUri);

    Buddy getBuddy(String im, String key);

    /**
     * May return null, for example when no buddy of that type matches the URI and key; key itself
     * may be null.
     */
    @Nullable
    Buddy getBuddy(@NonNull Buddy.EBuddyType buddyType,
                   @NonNull String uri,
                   @Nullable String key);

    Buddy getBuddyByNewKey(String newKey);

    @NonNull
    Collection<Buddy> getSelfInfos();

    Buddy getSelfInfo(Account imAccount);

    Collection<Buddy> getAllBuddies();

    Account getAccountFromImUri(String aImUri);

    @Nullable
    Account getFirstImAccount();

    IObservable<ICallable> getUserAddedBuddyObservable();
    Observable<String> getXmppRosterErrorEventObservable();

    IObservable<ICollectionChangeObserver<Buddy>> getCollectionChangedObservable();

    ISimpleDataProvider<Buddy> getDataProvider();


    /**
     * Each constant overrides applyFilter, so adding a constant means supplying its own predicate.
     */
    enum EBuddyFilterType {
        /**
         * Return all buddies, both with and without the presence.
         */
        ALL {
            @Override
            public boolean applyFilter(Buddy aBuddy) {
                return true;
            }
        },
        /**
         * Show List of contacts with 'ONLINE' presence.
         */
        ONLINE {
            @Override
            public boolean applyFilter(Buddy aBuddy) {
                // A null buddy is filtered out here, while ALL keeps even a null entry.
                return aBuddy != null && aBuddy.isOnline();
            }
        },
        /**
         * Rejects every buddy, so a buddy list filtered with REQUESTS is always empty.
         */
        REQUESTS {
            @Override
            public boolean applyFilter(Buddy aBuddy) {
                return false;
            }
        };

        /**
         * To filter Buddies.
         *
         * @param aBuddy to filter
         * @return false if buddy should be filtered out.
         */
        public abstract boolean applyFilter(Buddy aBuddy);
    }
}
