/*
 * Loads BroadWorks enterprise contacts page by page on a worker thread into one synchronized list,
 * mAllData, and exposes it through BroadworksDataProvider, an Android Filter whose visible list is
 * either mAllData or the result of the last search. onStartCtrl must run first: it fetches the
 * settings controller and registers for BroadWorksEnabled changes, and onSettingsChanged then
 * creates or drops the provider. Observers receive onContactListUpdated after each reload and
 * after each published filter result. A failed page raises a toast through a coordinated event and
 * leaves the earlier list in place.
 */
package com.lanvino.common.controller.contacts.bw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlActions;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;
import com.lanvino.common.util.broadworks.object.Enterprise;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class BWContactController extends RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents>
        implements IBWContactCtrlEvents, ISettingsObserver {

    private static final String TAG = "BWContactController";

    /**
     * Assigned only in onStartCtrl; reloadContactData and onDestroyCtrl both use it, so they rely
     * on the controller having been started.
     */
    private ISettingsCtrlActions mSettingsCtrl;
    @NonNull
    private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.BroadWorksEnabled);
    @Nullable
    private Disposable mCreateDataProviderDisposable;

    @Nullable
    private IFilterableSimpleDataProvider<BWContactDataObject> mDataProvider;
    /**
     * Never reassigned, so every provider shares this one instance; a reload replaces its contents
     * under the list's own monitor.
     */
    @NonNull
    private List<BWContactDataObject> mAllData = Collections.synchronizedList(new ArrayList<>());
    @Nullable
    private Thread mRunningReloadContactDataThread;

    public BWContactController(@NonNull Context ctx) {
        super(ctx);
    }
    @Override
    public void onStartCtrl(IController ctrl) {
        super.onStartCtrl(ctrl);
        mSettingsCtrl = getController().getSettingsCtrl().getEvents();
        mSettingsCtrl.attachObserver(this, mObservedSettings);

        if (getController().getBroadworksCtrl().getEvents().isBroadworksEnabled()) {
            Log.d("BRACE-11972", "Create Data Provider");

            createDataProvider();
        }
    }

    @SuppressLint("RxSubscribeOnError")
    private void createDataProvider() {
        // Dropping an unfinished creation means only the most recent request assigns
        // mDataProvider.
        dispose(mCreateDataProviderDisposable);

        // The provider is constructed and assigned on the main thread.
        mCreateDataProviderDisposable = Observable.fromCallable(() -> new BroadworksDataProvider())
                .subscribeOn(AndroidSchedulers.mainThread()) //to create the data provider on main thread
                .subscribe(dataProvider -> mDataProvider = dataProvider);
    }


    @Override
    public void onOwnerChanged() {

    }
    @Override
    public void onDestroyCtrl() {
        super.onDestroyCtrl();
        mSettingsCtrl.detachObserver(this);

        dispose(mCreateDataProviderDisposable);
    }

    @Override
    public void reloadContactData() {
        Log.d("BRACE-11972", "reloadContactData: start");

        // A second call during a load returns at once; its caller is still notified when the
        // running load finishes.
        if (mRunningReloadContactDataThread != null) {
            Log.d("BRACE-11972", "reloadContactData: in progress, return");
            return;
        }

        try {
            // Throws BroadWorksException when no account is available. The catch below only logs
            // it, no thread starts, and the guard field stays null, so the next call tries again.
            Account bwAccount = getBroadWorksAccount();
            mRunningReloadContactDataThread = new Thread(() -> {
                List<BWContactDataObject> freshLoadedAllData = new ArrayList<>();
                // i is the 1-based start index of the next page. size starts at 10 only so the
                // loop is entered, and is replaced by the server's total after the first page.
                int i = 1;
                int size = 10;
                while (i <= size) {
                    try {

                        Log.d("BRACE-11972", "reloadContactData: start load page i=" + i);
                        Enterprise ent = BroadWorksConnectionManager.loadEnterprise(
                                bwAccount.getStr(EAccountSetting.BwUserName),
                                bwAccount.getStr(EAccountSetting.Domain),
                                bwAccount.getStr(EAccountSetting.BwPassword),
                                mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer),
                                i,
                                100);
                        Log.d("BRACE-11972", "reloadContactData: page i=" + ent.getStartIndex()
                                + ", n=" + ent.getNumberOfRecords()
                                + " of " + ent.getTotalAvailableRecords() + " records was successfully loaded");

                        // The server's own start index and record count decide the next page.
                        // Example with 100 records per page and a total of 250: pages start at 1,
                        // 101 and 201; the last returns 50, so i becomes 251, which exceeds 250
                        // and ends the loop.
                        i = ent.getStartIndex() + ent.getNumberOfRecords();
                        size = ent.getTotalAvailableRecords();

                        List<BWContactDataObject> freshLoadedPage = BroadWorksObjectConversion.toDataObjects(ent);
                        freshLoadedAllData.addAll(freshLoadedPage);
                        logBWContacts(freshLoadedPage, "freshLoadedPage i=" + ent.getStartIndex()
                                + ", n=" + ent.getNumberOfRecords());
                    } catch (BroadWorksException e) {
                        // Shows the error as a toast; the pages loaded so far in this run are
                        // discarded.
                        showMessage(e.getMessage());
                        // a failed page keeps the list loaded before
                        freshLoadedAllData = null;
                        break;
                    }
                }
                // Null only after a failed page, in which case mAllData keeps its previous
                // contents.
                if (freshLoadedAllData != null) {
                    // Sorted by BWContactDataObject's natural ordering before it is published.
                    Collections.sort(freshLoadedAllData);
                    // mAllData is cleared and refilled in place rather than replaced, because every
                    // BroadworksDataProvider holds this same list reference; under its lock, so
                    // readers never see it half filled.
                    synchronized (mAllData) {
                        mAllData.clear();
                        mAllData.addAll(freshLoadedAllData);
                    }
                }
                Log.d("BRACE-11972", "reloadContactData: complete");
                logBWContacts(mAllData, "freshLoadedAllData");
                // Observers are notified on this worker thread whether the load succeeded or
                // failed.
                fireOnContactListUpdated();
                // Clearing the guard last is what allows the next reloadContactData call to start
                // a new load.
                mRunningReloadContactDataThread = null;
            }, "ReloadContactDataThread");
            mRunningReloadContactDataThread.start();
        } catch (BroadWorksException e) {
            Log.w(TAG, e.getMessage());
        }

    }

    private void showMessage(String aMsg) {
        Log.w(TAG, aMsg);
        // Capacity 1 for its single entry, the message under SHOW_TOAST_KEY.
        Bundle bundle = new Bundle(1);
        bundle.putString("SHOW_TOAST_KEY", aMsg);
        sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, bundle);
    }

    private void fireOnContactListUpdated() {
        notifyObserver(IBWContactCtrlObserver::onContactListUpdated);
    }

    private Account getBroadWorksAccount() throws BroadWorksException {
        return getController().getBroadworksCtrl().getEvents().getBroadWorksAccount();
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Changes to any other setting are ignored.
        if (changedSettings.contains(ESetting.BroadWorksEnabled)) {
            if (getController().getBroadworksCtrl().getEvents().isBroadworksEnabled()) {

                createDataProvider();
            } else {
                // Dropping the provider means the next getDataProvider call builds a fresh one
                // that shows the full list.
                mDataProvider = null;
            }
        }
    }

    @Override
    @MainThread
    public IFilterableSimpleDataProvider<BWContactDataObject> getDataProvider() {
        // Builds the provider synchronously when none exists and disposes the pending asynchronous
        // creation, so that creation cannot later replace this instance.
        if (mDataProvider == null) {
            Log.d("BRACE-11972", "Create Data Provider");
            dispose(mCreateDataProviderDisposable);
            mDataProvider = new BroadworksDataProvider();
        }
        return mDataProvider;
    }

    private void logBWContacts(List<BWContactDataObject> aLoadedContacts, String aHeader) {
        Log.d("BRACE-11972", "logBWContacts: " + aHeader);
        Log.d("BRACE-11972", "  count = " + aLoadedContacts.size());
        for(BWContactDataObject contact : aLoadedContacts) {
            Log.d("BRACE-11972", "    " + (contact.getFirstName() + " " + contact.getLastName()).trim());
        }
    }


    @Override
    public IBWContactCtrlEvents getEvents() {
        // The controller is its own events interface.
        return this;
    }

    /**
     * One object acts both as the list data provider and as its Filter. Android's Filter runs
     * performFiltering on a worker thread and publishResults on the UI thread, which then swaps
     * the visible list and notifies observers.
     */
    public class BroadworksDataProvider extends Filter
            implements IFilterableSimpleDataProvider<BWContactDataObject> {

        /**
         * Refers either to the shared mAllData or to the list from the last non-empty search. A
         * search result list is not changed by later reloads until the next filter pass.
         */
        private List<BWContactDataObject> mBroadworksContactList;

        BroadworksDataProvider() {
            // Starting from the shared list means a reload shows up here without building a new
            // provider.
            mBroadworksContactList = mAllData;
        }

        @Override
        public int getItemsCount() {
            return mBroadworksContactList.size();
        }

        @Override
        public BWContactDataObject getItemAt(int position) {
            return mBroadworksContactList.get(position);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An empty constraint gives null results; publishResults still restores mAllData
            // because it checks the constraint, not the results.
            if (constraint.length() == 0) {
                return null;
            }
            Log.d("BRACE-11972", "performFiltering: constraint = " + constraint);

            ArrayList<BWContactDataObject> filterList = new ArrayList<>();

            // Lowercased and trimmed. A constraint of only spaces becomes empty, yields no tokens,
            // and so matches every contact.
            String sConstraint = constraint.toString().toLowerCase().trim();

            ArrayList<String> tokens = getSearchTokens(sConstraint);
            filterList(filterList, tokens);

            // Now assign the values and count to the FilterResults object
            FilterResults results = new FilterResults();
            results.values = filterList;
            results.count = filterList.size();
            return results;
        }

        private ArrayList<String> getSearchTokens(String sConstraint) {
            ArrayList<String> tokens = new ArrayList<>();
            // Splitting on single spaces leaves empty strings between repeated spaces, and these
            // are skipped. Example: "ann  lee" gives "ann", "", "lee" and keeps "ann" and "lee".
            if (sConstraint.contains(" ")) {
                String[] tokensArray = TextUtils.split(sConstraint, " ");
                for (String str : tokensArray) {
                    if (!TextUtils.isEmpty(str)) {
                        tokens.add(str.toLowerCase());
                    }
                }
            } else if (!TextUtils.isEmpty(sConstraint)) {
                tokens.add(sConstraint.toLowerCase());
            }
            return tokens;
        }

        private void filterList(ArrayList<BWContactDataObject> filterList, ArrayList<String> tokenList) {
            // Searches all data, not the currently shown subset, so narrowing and widening a query
            // both work from the full list, holding its lock while it iterates.
            synchronized (mAllData) {
                for (BWContactDataObject contact : mAllData) {
                    // A contact is kept only if every token appears in its first name or its last
                    // name. Example: tokens "ann" and "lee" match first name "Ann" with last name
                    // "Leeds", while the single token "ann lee" matches neither name.
                    boolean isFiltered = true;
                    for (String token : tokenList) {
                        if (!(contact.getFirstName().toLowerCase().contains(token) || contact.getLastName().toLowerCase().contains(token))) {
                            isFiltered = false;
                            break;
                        }
                    }
                    if (isFiltered) {
                        filterList.add(contact);
                    }
                }
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty constraint restores the shared list, so later reloads become visible again.
            mBroadworksContactList = TextUtils.isEmpty(constraint)
                    ? mAllData
                    : (List<BWContactDataObject>) results.values;
            logBWContacts(mBroadworksContactList, "Filter::publishResults: constraint = " + constraint);
            fireOnContactListUpdated();
        }

        @Override
        public void clean() {
            // Nothing, our list is shared, no need to clean
        }

        @Override
        public Filter getFilter() {
            return this;
        }
    }
}
