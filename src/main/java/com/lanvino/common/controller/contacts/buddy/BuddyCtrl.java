/*
 * Mirrors the roster of each registered XMPP account in memory. An account status change attaches
 * the account's roster and vCard handlers, then requests the roster and the user's own vCard.
 * Later SDK callbacks are posted to the main thread, checked against the still-attached account,
 * applied to the maps under the object's lock, and then announced to observers. mBuddies,
 * mSelfInfos, mXmppAccounts and mRequests are keyed or filtered by account id, and onAccountStatus
 * and detach fill or empty them together. The collection getters copy under the same lock, and
 * mShownBuddies is rebuilt after roster, presence, vCard, request and filter changes so the data
 * provider reads a ready filtered list.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.XmppApiVCard;
import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.handler.XmppVCardHandler;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterItem;
import com.counterpath.sdk.pb.Xmppvcard;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.ICallable;
import com.lanvino.common.util.ICollectionChangeObserver;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the buddies of each registered XMPP account: its roster on the server, each buddy's
 * presence and vCard, the requests to subscribe that wait for an answer, and the user's own entry
 * (self info) per account. The SDK's callbacks are handled on the main thread, where the observers
 * are told; the lists may be read from any thread.
 */
public class BuddyCtrl extends RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> implements IBuddyCtrlEvents {

    /**
     * Roster, presence, subscription, vCard and account-status callbacks are reposted through this
     * handler, so the maps are changed and observers told on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Per account id, its buddies by address. */
    private final Map<Integer, Map<String, XmppBuddy>> mBuddies = new LinkedHashMap<>();
    /**
     * Per account id, the user's own entry, created on attach with the account's lowercased
     * user@domain and an Available presence.
     */
    private final Map<Integer, XmppBuddy> mSelfInfos = new LinkedHashMap<>();
    /**
     * Per account id, the SDK account whose handlers are attached; a key here means the account is
     * attached, and onMain drops callbacks from an SDK account that no longer matches the stored
     * one.
     */
    private final Map<Integer, XmppAccount> mXmppAccounts = new HashMap<>();
    /**
     * Pending subscribe requests, at most one per account and exact address; an entry leaves when
     * it is answered or when its account detaches.
     */
    private final List<BuddyRequest> mRequests = new ArrayList<>();
    /** The sorted buddies that the filter lets through, as the data provider shows them. */
    private final List<Buddy> mShownBuddies = new ArrayList<>();
    private final SyncObservableDelegate<ICallable> mUserAddedBuddyObservable = new SyncObservableDelegate<>();
    private final SyncObservableDelegate<ICollectionChangeObserver<Buddy>> mCollectionChangedObservable = new SyncObservableDelegate<>();
    /**
     * Roster errors are pushed directly, not through the main handler, so subscribers get them on
     * the thread that delivered the roster error callback.
     */
    private final PublishSubject<String> mRosterErrors = PublishSubject.create();
    /**
     * Read by refreshShownBuddies; stays ALL until setBuddyFilterType changes it.
     */
    private EBuddyFilterType mFilterType = EBuddyFilterType.ALL;
    /**
     * Null until the SIP stack is initialized; onAccountStatus returns early while it is null, so
     * no account can attach before then.
     */
    private RegistrationManager mRegistration;

    private final IAccountsCtrlObserver mAccountsObserver = new IAccountsCtrlObserver() {
        @Override
        public void onAccountStatusChanged(Account account, boolean wasEnabled) {
            // Posted so the attach and detach in onAccountStatus run on the main thread, like the
            // SDK callbacks that read the same maps.
            mMainHandler.post(() -> onAccountStatus(account));
        }
    };

    /**
     * One handler instance is shared by all attached accounts; onMain maps the SDK account back to
     * its Account.
     */
    private final XmppRosterHandler mRosterHandler = new XmppRosterHandler() {
        @Override
        public void onRosterUpdate(XmppAccount xmpp, XmppRosterEvents.XmppRosterUpdateEvent event) {
            onMain(xmpp, account -> handleRosterUpdate(account, event));
        }

        @Override
        public void onPresence(XmppAccount xmpp, XmppRosterEvents.XmppPresenceEvent event) {
            onMain(xmpp, account -> handlePresence(account, event));
        }

        @Override
        public void onSubscriptionRequest(XmppAccount xmpp, XmppRosterEvents.XmppSubscriptionRequestEvent event) {
            onMain(xmpp, account -> handleSubscriptionRequest(account, event.getJid()));
        }

        @Override
        public void onRosterError(XmppAccount xmpp, XmppRosterEvents.XmppRosterErrorEvent event) {
            mRosterErrors.onNext(event.getErrorText());
        }
    };

    /**
     * A single shared vCard handler; a fetched card for the user's own address or for a roster
     * buddy goes to onVCard.
     */
    private final XmppVCardHandler mVCardHandler = (xmpp, event) -> onMain(xmpp, account -> onVCard(account, event.getJid(), event.getVCard()));

    /**
     * Work to run on the main thread for the Account that owns an SDK account.
     */
    private interface AccountAction {
        void run(Account account);
    }

    public BuddyCtrl(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onStartCtrl(IController aController) {
        super.onStartCtrl(aController);
        // From here on, account status changes drive the attaching and detaching of XMPP accounts.
        aController.getAccountsCtrl().getObservable().attachObserver(mAccountsObserver);
    }

    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager aSipStackMgr) {
        super.onStackManagerInitialized(aSipStackMgr);
        // Needed before onAccountStatus can map an Account to its SDK account.
        mRegistration = aSipStackMgr.getRegistrationManager();
    }

    @Override
    public void onDestroyCtrl() {
        getController().getAccountsCtrl().getObservable().detachObserver(mAccountsObserver);
        // Iterates a copy because detach removes entries from mXmppAccounts.
        for (Integer id : new ArrayList<>(mXmppAccounts.keySet())) {
            detach(id);
        }
        super.onDestroyCtrl();
    }

    @Override
    public IBuddyCtrlEvents getEvents() {
        return this;
    }

    // ---- the SDK's side, on the main thread ----

    private void onMain(XmppAccount xmpp, AccountAction action) {
        mMainHandler.post(() -> {
            Account account = mRegistration.getAccount(xmpp);
            // The account is resolved only when the post runs. If it was detached, or reattached
            // with another SDK account in the meantime, the identity check fails and the stale
            // event is dropped.
            if (account != null && mXmppAccounts.get(account.getId()) == xmpp) {
                action.run(account);
            }
        });
    }

    /** A registered XMPP account gets its roster and vCards fetched; one that is not is dropped. */
    private void onAccountStatus(Account account) {
        boolean attached = mXmppAccounts.containsKey(account.getId());
        // Accounts that are not XMPP, and any status change before the stack is initialized, are
        // ignored.
        if (account.getType() != EAccountType.Xmpp || mRegistration == null) {
            return;
        }
        // Four cases. A registered, detached account attaches. An unregistered, attached one
        // detaches. The other two are already in the wanted state and return without notifying
        // observers.
        if (account.isRegistered() && !attached) {
            XmppAccount xmpp = mRegistration.getXmppAccount(account);
            if (xmpp == null) {
                return;
            }
            // Lowercased with Locale.ROOT so the result does not depend on the device language; a
            // Turkish locale, for example, would turn 'I' into a dotless i.
            XmppBuddy self = new XmppBuddy(account, xmpp.getUserAtDomain().toLowerCase(Locale.ROOT));
            self.setPresence(new Buddy.Presence(EPresenceStatus.Available, ""));
            // All three maps are filled together under the lock, so readers on other threads never
            // see the account in one map and missing from another.
            synchronized (this) {
                mXmppAccounts.put(account.getId(), xmpp);
                mBuddies.put(account.getId(), new LinkedHashMap<>());
                mSelfInfos.put(account.getId(), self);
            }
            // The maps are already filled, so onMain accepts the replies to the roster and
            // own-vCard requests sent just after.
            XmppApiRoster.get(xmpp).addHandler(mRosterHandler);
            XmppApiVCard.get(xmpp).addHandler(mVCardHandler);
            XmppApiRoster.get(xmpp).requestRoster();
            XmppApiVCard.get(xmpp).fetchVCard(self.getJid());
        } else if (!account.isRegistered() && attached) {
            detach(account.getId());
        } else {
            return;
        }
        // Reached only after an attach or detach; observers then see the new self info or the
        // dropped buddies.
        listUpdated();
    }

    private void detach(int accountId) {
        XmppAccount xmpp;
        synchronized (this) {
            // Called only for an attached id, so xmpp is not null below. The account's pending
            // requests are dropped too, so acknowledgeSubscriptionRequest returns false for them.
            xmpp = mXmppAccounts.remove(accountId);
            mBuddies.remove(accountId);
            mSelfInfos.remove(accountId);
            mRequests.removeIf(request -> request.mAccount.getId() == accountId);
        }
        // Handlers are removed outside the lock. Callbacks already posted are discarded by onMain,
        // because the map no longer holds this SDK account.
        XmppApiRoster.get(xmpp).removeHandler(mRosterHandler);
        XmppApiVCard.get(xmpp).removeHandler(mVCardHandler);
    }

    private void handleRosterUpdate(Account account, XmppRosterEvents.XmppRosterUpdateEvent event) {
        // Addresses that are new in this update; they are collected under the lock, and their
        // vCards are fetched after it is released.
        List<String> added = new ArrayList<>();
        synchronized (this) {
            Map<String, XmppBuddy> buddies = mBuddies.get(account.getId());
            for (XmppRosterItem item : event.getChangedItems()) {
                // Existing buddies keep their vCard and presence; only their names are
                // overwritten.
                XmppBuddy buddy = buddies.get(item.getJid());
                if (buddy == null) {
                    buddy = new XmppBuddy(account, item.getJid());
                    buddies.put(item.getJid(), buddy);
                    added.add(item.getJid());
                }
                // The roster keeps one name: the last word is the last name.
                String name = item.getName().trim();
                int space = name.lastIndexOf(' ');
                // 'Mary Ann Smith' gives first name 'Mary Ann' and last name 'Smith'. 'Cher' has
                // no space, so it gives 'Cher' and ''. An empty name gives two empty strings.
                buddy.setName(space < 0 ? name : name.substring(0, space).trim(), space < 0 ? "" : name.substring(space + 1));
            }
            // Removals run after the changes, so an address that is both changed and removed in
            // one event ends up removed.
            for (String jid : event.getRemovedJids()) {
                buddies.remove(jid);
            }
        }
        for (String jid : added) {
            // The SDK account is looked up again; on the main thread it still matches the one
            // onMain checked.
            XmppApiVCard.get(mXmppAccounts.get(account.getId())).fetchVCard(jid);
        }
        listUpdated();
    }

    private void handlePresence(Account account, XmppRosterEvents.XmppPresenceEvent event) {
        XmppBuddy buddy;
        synchronized (this) {
            // Presence for an address that is not on the roster is dropped; the self info's
            // presence is never changed here.
            buddy = mBuddies.get(account.getId()).get(event.getJid());
            if (buddy == null) {
                return;
            }
            EPresenceStatus status;
            // Any SDK status not listed below maps to Offline.
            switch (event.getStatus()) {
                case Available:
                    status = EPresenceStatus.Available;
                    break;
                case Away:
                    status = EPresenceStatus.Away;
                    break;
                case DoNotDisturb:
                    status = EPresenceStatus.DoNotDisturb;
                    break;
                default:
                    status = EPresenceStatus.Offline;
            }
            buddy.setPresence(new Buddy.Presence(status, event.getNote()));
        }
        // The shown list is rebuilt, but observers get only onBuddyPresenceChanged for this buddy,
        // not onBuddyListUpdated.
        refreshShownBuddies();
        notifyObserver(observer -> observer.onBuddyPresenceChanged(buddy));
    }

    private void handleSubscriptionRequest(Account account, String jid) {
        synchronized (this) {
            // A repeated request from the same address to the same account is ignored without
            // notifying observers; the address is compared case-sensitively.
            for (BuddyRequest request : mRequests) {
                if (request.mAccount.getId() == account.getId() && request.mImAddress.equals(jid)) {
                    return;
                }
            }
            mRequests.add(new BuddyRequest(account, jid));
        }
        listUpdated();
    }

    private void onVCard(Account account, String jid, @Nullable Xmppvcard.XmppVCard sdkCard) {
        VCard card = new VCard();
        // A null SDK card still replaces the buddy's vCard with an empty one, and setVCard then
        // clears its photo.
        if (sdkCard != null) {
            for (Xmppvcard.XmppVCardTelephone telephone : sdkCard.getTelephones()) {
                VCard.PhoneNumberType phone = card.new PhoneNumberType();
                phone.number = telephone.getNumber();
                // valueOf needs the SDK type's name to equal Voice, Home, Work or Cell exactly;
                // any other name throws IllegalArgumentException.
                phone.phoneType = VCard.EPhoneType.valueOf(telephone.getType().name());
                card.getPhoneList().add(phone);
            }
            card.setSoftphone(sdkCard.getSoftphone());
            card.setPhoto(sdkCard.getPhoto());
        }
        synchronized (this) {
            XmppBuddy self = mSelfInfos.get(account.getId());
            // The own address is matched ignoring case, while a buddy needs the exact roster
            // address as its key.
            XmppBuddy buddy = self.getJid().equalsIgnoreCase(jid) ? self : mBuddies.get(account.getId()).get(jid);
            if (buddy == null) {
                return;
            }
            buddy.setVCard(card);
        }
        listUpdated();
    }

    private void listUpdated() {
        refreshShownBuddies();
        notifyObserver(IBuddyCtrlObserver::onBuddyListUpdated);
    }

    /**
     * Synchronized so data provider reads never see a half-rebuilt list; the sorted source is a
     * fresh copy.
     */
    private synchronized void refreshShownBuddies() {
        mShownBuddies.clear();
        for (Buddy buddy : getListOfAllBuddiesSorted()) {
            if (mFilterType.applyFilter(buddy)) {
                mShownBuddies.add(buddy);
            }
        }
    }

    /**
     * The requests to subscribe that wait for acknowledgeSubscriptionRequest.
     */
    public synchronized List<BuddyRequest> getBuddyRequests() {
        return new ArrayList<>(mRequests);
    }

    // ---- IBuddyCtrlEvents ----

    @Override
    public ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String aPhoneNumber) {
        ArrayList<XmppBuddy> found = new ArrayList<>();
        for (Buddy buddy : getAllBuddies()) {
            // The cast holds because the maps only ever store XmppBuddy objects.
            if (hasPhoneNumber((XmppBuddy) buddy, aPhoneNumber)) {
                found.add((XmppBuddy) buddy);
            }
        }
        return found;
    }

    private static boolean hasPhoneNumber(XmppBuddy buddy, String number) {
        VCard card = buddy.getVCard();
        // A buddy whose vCard has not been fetched yet, or an empty number, never matches.
        if (card == null || TextUtils.isEmpty(number)) {
            return false;
        }
        for (VCard.PhoneNumberType phone : card.getPhoneList()) {
            // PhoneNumberUtils.compare matches numbers loosely rather than as exact strings; the
            // softphone field is checked last, and only when it is set.
            if (PhoneNumberUtils.compare(phone.number, number)) {
                return true;
            }
        }
        return !TextUtils.isEmpty(card.getSoftphone()) && PhoneNumberUtils.compare(card.getSoftphone(), number);
    }

    @Override
    public XmppBuddy getXmppBuddyByPhoneNumber(String aPhoneNumber) {
        ArrayList<XmppBuddy> found = getXmppBuddiesByPhoneNumber(aPhoneNumber);
        // The first match in account order, then roster order, since getAllBuddies walks the
        // LinkedHashMaps.
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public AddNewXmppBuddyResult addXmppBuddy(String aEMail, String aFirstName, String aLastName) {
        // The buddy always goes to the first active XMPP account; if that one is not attached
        // here, the result is NO_ACTIVE_ACCOUNT even when another account is attached.
        Account account = getFirstImAccount();
        String jid = aEMail == null ? "" : aEMail.trim().toLowerCase(Locale.ROOT);
        XmppAccount xmpp;
        synchronized (this) {
            xmpp = account == null ? null : mXmppAccounts.get(account.getId());
            if (xmpp == null) {
                return AddNewXmppBuddyResult.NO_ACTIVE_ACCOUNT;
            }
            // An address with an inner space is rejected even when it has a domain.
            if (!SipAddressUtils.isHasDomain(jid) || jid.contains(" ")) {
                return AddNewXmppBuddyResult.INVALID_ADDRESS;
            }
            if (mBuddies.get(account.getId()).containsKey(jid)) {
                return AddNewXmppBuddyResult.ALREADY_EXISTS;
            }
        }
        // SUCCESS only means the request was sent; the buddy appears in the maps when the roster
        // update from the SDK arrives.
        XmppApiRoster.get(xmpp).addRosterItem(jid, rosterName(aFirstName, aLastName));
        return AddNewXmppBuddyResult.SUCCESS;
    }

    private static String rosterName(String firstName, String lastName) {
        // 'Ann' and null give 'Ann'; null and null give ''; ' Ann ' and ' Lee ' give 'Ann Lee',
        // which handleRosterUpdate later splits back into 'Ann' and 'Lee'.
        return ((firstName == null ? "" : firstName.trim()) + " " + (lastName == null ? "" : lastName.trim())).trim();
    }

    @Override
    public void editBuddyName(String uri, String aFirstName, String aLastName) {
        List<XmppAccount> accounts = new ArrayList<>();
        synchronized (this) {
            // The same exact address may sit on several accounts, and each account's roster item
            // is renamed. Local names change only when the roster update comes back.
            for (Map.Entry<Integer, Map<String, XmppBuddy>> e : mBuddies.entrySet()) {
                if (e.getValue().containsKey(uri)) {
                    accounts.add(mXmppAccounts.get(e.getKey()));
                }
            }
        }
        for (XmppAccount xmpp : accounts) {
            XmppApiRoster.get(xmpp).updateRosterItem(uri, rosterName(aFirstName, aLastName));
        }
    }

    /**
     * The key is the account's nickname; without deleteFromServer the buddy comes back with the
     * next roster.
     */
    @Override
    public void removeBuddy(String imUri, String key, boolean deleteFromServer) {
        XmppAccount xmpp = null;
        synchronized (this) {
            // Only the first account whose buddy carries this nickname loses it. The local removal
            // happens even when deleteFromServer is false.
            for (Map.Entry<Integer, Map<String, XmppBuddy>> e : mBuddies.entrySet()) {
                XmppBuddy buddy = e.getValue().get(imUri);
                if (buddy != null && buddy.getAccountNickname().equals(key)) {
                    e.getValue().remove(imUri);
                    xmpp = mXmppAccounts.get(e.getKey());
                    break;
                }
            }
        }
        if (xmpp == null) {
            return;
        }
        if (deleteFromServer) {
            XmppApiRoster.get(xmpp).removeRosterItem(imUri);
        }
        listUpdated();
    }

    @Override
    public boolean acknowledgeSubscriptionRequest(BuddyRequest request, IBuddyRequest.EXmppResponseType responseType) {
        XmppAccount xmpp;
        synchronized (this) {
            xmpp = mXmppAccounts.get(request.mAccount.getId());
            // False if the account detached or the request was already answered. BuddyRequest does
            // not override equals, so only the same object handed out by getBuddyRequests is
            // removed.
            if (xmpp == null || !mRequests.remove(request)) {
                return false;
            }
        }
        // Any response other than ACCEPT rejects the request.
        if (responseType == IBuddyRequest.EXmppResponseType.ACCEPT) {
            XmppApiRoster.get(xmpp).acceptSubscriptionRequest(request.mImAddress);
        } else {
            XmppApiRoster.get(xmpp).rejectSubscriptionRequest(request.mImAddress);
        }
        listUpdated();
        return true;
    }

    @Override
    public EBuddyFilterType getBuddyFilterType() {
        return mFilterType;
    }

    @Override
    public void setBuddyFilterType(EBuddyFilterType aType) {
        mFilterType = aType;
        // Observers get onBuddyFilterChanged, not onBuddyListUpdated, after the shown list is
        // rebuilt.
        refreshShownBuddies();
        notifyObserver(observer -> observer.onBuddyFilterChanged(aType));
    }

    @Override
    public int getNumberOfContactsWithPresence() {
        // Counts buddies of every type and account whose availability matches ONLINE.
        return getListOfBuddiesSorted(Buddy.EBuddyType.ALL, BuddyAvailability.ONLINE).size();
    }

    @Override
    public ArrayList<Buddy> getListOfBuddiesSorted(Buddy.EBuddyType aType) {
        // The cast holds because the two-argument overload always builds an ArrayList.
        return (ArrayList<Buddy>) getListOfBuddiesSorted(aType, BuddyAvailability.ALL);
    }

    /**
     * Sorted by ESetting.ContactSortOrder.
     */
    @Override
    public List<Buddy> getListOfBuddiesSorted(@NonNull Buddy.EBuddyType buddyType, @NonNull BuddyAvailability buddyAvailability) {
        ArrayList<Buddy> list = new ArrayList<>();
        for (Buddy buddy : getAllBuddies()) {
            if ((buddyType == Buddy.EBuddyType.ALL || buddy.getBuddyType() == buddyType) && buddyAvailability.matches(buddy)) {
                list.add(buddy);
            }
        }
        // The sort order is read from settings on every call, so a changed setting applies to the
        // next list.
        int sortOrder = Settings.get(getContext()).getInt(ESetting.ContactSortOrder);
        list.sort(new BuddyComparator(ContactsSortBy.Companion.fromRawIntValue(sortOrder)));
        return list;
    }

    @Override
    public ArrayList<Buddy> getListOfAllBuddiesSorted() {
        return getListOfBuddiesSorted(Buddy.EBuddyType.ALL);
    }

    @Override
    public Buddy getBuddy(String aUri) {
        for (Buddy buddy : getAllBuddies()) {
            // Matches the address ignoring case, taking the first hit in account order, then
            // roster order.
            if (buddy.getImAddress().equalsIgnoreCase(aUri)) {
                return buddy;
            }
        }
        return null;
    }

    /**
     * The key is the nickname of the buddy's account.
     */
    @Override
    public Buddy getBuddy(String im, String key) {
        for (Buddy buddy : getAllBuddies()) {
            // The address is matched ignoring case, the account nickname exactly.
            if (buddy.getImAddress().equalsIgnoreCase(im) && buddy.getAccountNickname().equals(key)) {
                return buddy;
            }
        }
        return null;
    }

    /**
     * The uri is the buddy's address or one of its vCard numbers; a key that is not empty must be
     * the buddy's display name.
     */
    @Nullable
    @Override
    public Buddy getBuddy(@NonNull Buddy.EBuddyType buddyType, @NonNull String uri, @Nullable String key) {
        for (Buddy buddy : getListOfBuddiesSorted(buddyType)) {
            // The uri may match a vCard number instead of the address; with an empty key, the
            // first match in sort order wins.
            if ((buddy.getImAddress().equalsIgnoreCase(uri) || hasPhoneNumber((XmppBuddy) buddy, uri))
                    && (TextUtils.isEmpty(key) || key.equals(buddy.getDisplayName()))) {
                return buddy;
            }
        }
        return null;
    }

    /**
     * Self infos are found too.
     */
    @Override
    public Buddy getBuddyByNewKey(String newKey) {
        // Self infos are searched after the buddies, so a buddy with the same key wins.
        List<Buddy> all = new ArrayList<>(getAllBuddies());
        all.addAll(getSelfInfos());
        for (Buddy buddy : all) {
            if (buddy.getUniqueIdentifier().equals(newKey)) {
                return buddy;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public synchronized Collection<Buddy> getSelfInfos() {
        return new ArrayList<>(mSelfInfos.values());
    }

    @Override
    public synchronized Buddy getSelfInfo(Account imAccount) {
        // Null for a null account or for one that is not attached.
        return imAccount == null ? null : mSelfInfos.get(imAccount.getId());
    }

    @Override
    public synchronized Collection<Buddy> getAllBuddies() {
        List<Buddy> all = new ArrayList<>();
        for (Map<String, XmppBuddy> buddies : mBuddies.values()) {
            all.addAll(buddies.values());
        }
        return all;
    }

    /**
     * The account that sees the buddy, else the registered XMPP account of the address's domain.
     */
    @Override
    public Account getAccountFromImUri(String aImUri) {
        // A null or empty address gives null.
        if (TextUtils.isEmpty(aImUri)) {
            return null;
        }
        IAccountsCtrlActions accounts = getController().getAccountsCtrl().getEvents();
        synchronized (this) {
            for (Map.Entry<Integer, Map<String, XmppBuddy>> e : mBuddies.entrySet()) {
                // The address is lowercased before the lookup, so it matches roster keys stored in
                // lowercase; otherwise the domain fallback below decides.
                if (e.getValue().containsKey(aImUri.toLowerCase(Locale.ROOT))) {
                    return accounts.getAccount(e.getKey());
                }
            }
        }
        for (Account account : accounts.getAccounts(AccountsFilter.ACTIVE_XMPP)) {
            if (account.getStr(EAccountSetting.Domain).equalsIgnoreCase(SipAddressUtils.getDomain(aImUri))) {
                return account;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public Account getFirstImAccount() {
        // The first account in the order the accounts controller lists active XMPP accounts; null
        // when there are none.
        List<Account> accounts = getController().getAccountsCtrl().getEvents().getAccounts(AccountsFilter.ACTIVE_XMPP);
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    @Override
    public IObservable<ICallable> getUserAddedBuddyObservable() {
        return mUserAddedBuddyObservable;
    }

    @Override
    public Observable<String> getXmppRosterErrorEventObservable() {
        return mRosterErrors;
    }

    @Override
    public IObservable<ICollectionChangeObserver<Buddy>> getCollectionChangedObservable() {
        return mCollectionChangedObservable;
    }

    /**
     * The sorted buddies that the buddy filter type lets through.
     */
    @Override
    public ISimpleDataProvider<Buddy> getDataProvider() {
        // A live view: each call reads mShownBuddies as it is at that moment, so positions can
        // shift after a rebuild.
        return new ISimpleDataProvider<Buddy>() {
            @Override
            public int getItemsCount() {
                synchronized (BuddyCtrl.this) {
                    return mShownBuddies.size();
                }
            }

            @Override
            public Buddy getItemAt(int position) {
                synchronized (BuddyCtrl.this) {
                    return mShownBuddies.get(position);
                }
            }

            // Nothing to release; the provider holds no state of its own.
            @Override
            public void clean() {
            }
        };
    }
}
