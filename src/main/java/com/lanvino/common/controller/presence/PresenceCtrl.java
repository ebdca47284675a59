/*
 * Tracks the user's own presence and relays buddy events to presence observers. Account status
 * changes from the accounts controller are reposted to the main looper. There, onAccountStatus
 * publishes the chosen status on a registered XMPP account and recomputes the own presence from
 * whether any active XMPP account exists. setPresence stores the chosen status, publishes it on
 * each active XMPP account the SDK knows, and recomputes the same way. onStartCtrl attaches both
 * observers and onDestroyCtrl detaches them. Publishing needs the registration manager that
 * onStackManagerInitialized supplies.
 */
package com.lanvino.common.controller.presence;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.pb.Xmpproster.XmppPresenceStatus;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyCtrl;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;

/**
 * The user's own presence, the chosen one (at first Available) while an XMPP account is
 * registered and published on each one as it registers, and Offline while none is; the buddies'
 * presence changes and the count of requests to subscribe, as the buddy controller reports them.
 * Observers are told on the main thread.
 */
public class PresenceCtrl extends RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> implements IPresenceCtrlEvents {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final BuddyCtrl mBuddyCtrl;
    private RegistrationManager mRegistration;
    /**
     * Starts Offline, so the first recompute that finds an active XMPP account counts as a change
     * and is reported. It is volatile so getPresence on another thread sees the latest object.
     */
    private volatile OwnPresence mPresence = new OwnPresence(EPresenceStatus.Offline);
    /**
     * Remembered while offline and published when an account registers. It is volatile because
     * setPresence and the main-looper account handler both read or write it.
     */
    private volatile EPresenceStatus mChosenStatus = EPresenceStatus.Available;
    /**
     * The count seen at the last buddy list update, starting at 0. With 2 pending requests, the
     * first update reports onSubscriptionRequest and then onBuddyRequestNumberChanged(2, 0).
     */
    private int mRequestsCount;

    private final IAccountsCtrlObserver mAccountsObserver = new IAccountsCtrlObserver() {
        @Override
        public void onAccountStatusChanged(Account account, boolean wasEnabled) {
            // Reposted so onAccountStatus and updatePresence run one after another on the main
            // thread, whatever thread the accounts controller calls from.
            mMainHandler.post(() -> onAccountStatus(account));
        }
    };

    private final IBuddyCtrlObserver mBuddyObserver = new IBuddyCtrlObserver() {
        @Override
        public void onBuddyListUpdated() {
            int old = mRequestsCount;
            mRequestsCount = getNewRequestsCount();
            // Only a rise means a new request arrived: going from 3 to 2 sends no
            // onSubscriptionRequest, but still sends onBuddyRequestNumberChanged(2, 3); an equal
            // count sends nothing.
            if (mRequestsCount > old) {
                notifyObserver(IPresenceCtrlObserver::onSubscriptionRequest);
            }
            if (mRequestsCount != old) {
                notifyObserver(observer -> observer.onBuddyRequestNumberChanged(mRequestsCount, old));
            }
        }

        @Override
        public void onBuddyPresenceChanged(Buddy buddy) {
            Buddy.Presence presence = buddy.getPresence();
            // The note is resolved once, with this controller's context, before any observer is
            // called.
            String note = presence.getPresenceNote(getContext());
            notifyObserver(observer -> observer.onRemoteEndPresenceChanged(buddy.getAccountUri(), buddy.getImAddress(),
                    presence.getStatus(), note));
        }

        @Override
        public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
        }
    };

    public PresenceCtrl(@NonNull Context context, BuddyCtrl buddyCtrl) {
        super(context);
        mBuddyCtrl = buddyCtrl;
    }

    @Override
    public void onStartCtrl(IController aController) {
        super.onStartCtrl(aController);
        aController.getAccountsCtrl().getObservable().attachObserver(mAccountsObserver);
        mBuddyCtrl.getObservable().attachObserver(mBuddyObserver);
    }

    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager aSipStackMgr) {
        super.onStackManagerInitialized(aSipStackMgr);
        mRegistration = aSipStackMgr.getRegistrationManager();
    }

    @Override
    public void onDestroyCtrl() {
        getController().getAccountsCtrl().getObservable().detachObserver(mAccountsObserver);
        mBuddyCtrl.getObservable().detachObserver(mBuddyObserver);
        super.onDestroyCtrl();
    }

    private void onAccountStatus(Account account) {
        // Non-XMPP accounts are ignored. Before the stack manager is initialized mRegistration is
        // null, and the event is dropped without recomputing presence.
        if (account.getType() != EAccountType.Xmpp || mRegistration == null) {
            return;
        }
        XmppAccount xmpp = mRegistration.getXmppAccount(account);
        // Publishes only for a registered account the SDK has an account object for. An
        // unregistered account still reaches updatePresence, so presence can fall to Offline.
        if (account.isRegistered() && xmpp != null) {
            XmppApiRoster.get(xmpp).publishPresence(xmppStatus(mChosenStatus), "");
        }
        updatePresence();
    }

    private void updatePresence() {
        OwnPresence previous = mPresence;
        // Online means the ACTIVE_XMPP filter returns at least one account; what counts as active
        // is up to that filter.
        boolean online = !getController().getAccountsCtrl().getEvents().getAccounts(AccountsFilter.ACTIVE_XMPP).isEmpty();
        mPresence = new OwnPresence(online ? mChosenStatus : EPresenceStatus.Offline);
        // Only a status change is reported. Away followed by Away with a new object stays silent,
        // while Available followed by Offline is sent with both objects.
        if (previous.getStatus() != mPresence.getStatus()) {
            notifyObserver(observer -> observer.onPresenceUpdate(previous, mPresence));
        }
    }

    @Override
    public IPresenceCtrlEvents getEvents() {
        return this;
    }

    @Override
    public OwnPresence getPresence() {
        return mPresence;
    }

    @Override
    public void setPresence(EPresenceStatus status) {
        // Stored before publishing, so an account that registers later through onAccountStatus
        // publishes this new status too.
        mChosenStatus = status;
        for (Account account : getController().getAccountsCtrl().getEvents().getAccounts(AccountsFilter.ACTIVE_XMPP)) {
            // Accounts are skipped while the stack manager is not initialized or the SDK has no
            // account for them; presence is still recomputed.
            XmppAccount xmpp = mRegistration == null ? null : mRegistration.getXmppAccount(account);
            if (xmpp != null) {
                XmppApiRoster.get(xmpp).publishPresence(xmppStatus(status), "");
            }
        }
        updatePresence();
    }

    private static XmppPresenceStatus xmppStatus(EPresenceStatus status) {
        // Offline maps to Unavailable, and every other status maps to the XMPP constant of the
        // same name, e.g. Away to XmppPresenceStatus.Away. A status without such a constant makes
        // valueOf throw IllegalArgumentException.
        return status == EPresenceStatus.Offline ? XmppPresenceStatus.Unavailable : XmppPresenceStatus.valueOf(status.name());
    }

    @Override
    public int getNewRequestsCount() {
        // Counted afresh on each call from the buddy controller's current request list.
        return mBuddyCtrl.getBuddyRequests().size();
    }
}
