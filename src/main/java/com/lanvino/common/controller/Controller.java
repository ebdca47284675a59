package com.lanvino.common.controller;

import android.content.Context;

import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.broadworks.BroadworksCtrl;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlActions;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlObserver;
import com.lanvino.common.controller.bw.BWServiceMgtCtrl;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.calllog.CallLogCtrl;
import com.lanvino.common.controller.contacts.bw.BWContactController;
import com.lanvino.common.controller.contacts.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contacts.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contacts.genband.GenbandContactController;
import com.lanvino.common.controller.contacts.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contacts.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contacts.ldap.LdapContactController;
import com.lanvino.common.controller.contacts.local.ContactsCtrl;
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.contacts.buddy.BuddyCtrl;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.license.LicenseCtrl;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.PresenceCtrl;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneCtrl;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.sdkwrapper.SipStackManager;

import java.util.Arrays;
import java.util.List;

/**
 * Makes the controllers and takes them, in this order, through their steps.
 */
public class Controller implements IController {

    private final SettingsCtrl mSettingsCtrl;
    private final AccountsCtrl mAccountsCtrl;
    private final BillingCtrl mBillingCtrl;
    private final BroadworksCtrl mBroadworksCtrl;
    private final BWServiceMgtCtrl mBWServiceMgtCtrl;
    private final BWContactController mBWContactCtrl;
    private final ProvisioningCtrl mProvisioningCtrl;
    private final LdapContactController mLdapContactCtrl;
    private final GenbandContactController mGenbandContactCtrl;
    private final ContactsCtrl mContactsCtrl;
    private final BuddyCtrl mBuddyCtrl;
    private final PresenceCtrl mPresenceCtrl;
    private final PhoneCtrl mPhoneCtrl;
    private final ImController mImCtrl;
    private final CallLogCtrl mCallLogCtrl;
    private final CollaborationController mCollaborationCtrl;
    /**
     * Not in mCtrls, so start and destroy never take it through the steps. Package access lets
     * Controllers read it, since IController has no getter for it.
     */
    final LicenseCtrl mLicenseCtrl = new LicenseCtrl();
    private final List<RCtrlBase<?, ?>> mCtrls;
    private SipStackManager mStackManager;

    public Controller(Context context) {
        mSettingsCtrl = new SettingsCtrl(context);
        mAccountsCtrl = new AccountsCtrl(context);
        mBillingCtrl = new BillingCtrl(context);
        mBroadworksCtrl = new BroadworksCtrl(context);
        mBWServiceMgtCtrl = new BWServiceMgtCtrl(context);
        mBWContactCtrl = new BWContactController(context);
        mProvisioningCtrl = new ProvisioningCtrl(context);
        mLdapContactCtrl = new LdapContactController(context);
        mGenbandContactCtrl = new GenbandContactController(context);
        mContactsCtrl = new ContactsCtrl(context);
        mBuddyCtrl = new BuddyCtrl(context);
        // PresenceCtrl is handed the BuddyCtrl, so the buddy controller must be made first.
        mPresenceCtrl = new PresenceCtrl(context, mBuddyCtrl);
        mPhoneCtrl = new PhoneCtrl(context);
        mImCtrl = new ImController(context);
        mCallLogCtrl = new CallLogCtrl(context);
        mCollaborationCtrl = new CollaborationController(context);
        // Every step runs over the controllers in this order, and destroy walks it backwards.
        // Moving an entry changes which controllers have finished a step when another runs it.
        mCtrls = Arrays.asList(
                mSettingsCtrl,
                mAccountsCtrl,
                mBillingCtrl,
                mBuddyCtrl,
                mPresenceCtrl,
                mPhoneCtrl,
                mCallLogCtrl,
                mBroadworksCtrl,
                mBWServiceMgtCtrl,
                mBWContactCtrl,
                mProvisioningCtrl,
                mImCtrl,
                mCollaborationCtrl,
                mLdapContactCtrl,
                mGenbandContactCtrl,
                mContactsCtrl);
    }

    /**
     * Starts the controllers, hands them the stack and makes them ready; Controllers.get() then
     * reaches them.
     */
    public void start(SipStackManager stackManager) {
        // Stored before any step runs, so getSipStackManager() already answers while the
        // controllers start.
        mStackManager = stackManager;
        // Set before onStartCtrl so a controller can call Controllers.get() or Observables.get()
        // during its steps without the "not running" exception. Both constructors call getEvents()
        // and getObservable() on the controllers, so these must work straight after construction.
        Controllers.set(new Controllers(this));
        Observables.set(new Observables(this));
        // Each step finishes for every controller before the next step begins. Every controller
        // has its IController before any gets the stack, and has the stack before any gets
        // onReadyCtrl.
        for (RCtrlBase<?, ?> ctrl : mCtrls) {
            ctrl.onStartCtrl(this);
        }
        for (RCtrlBase<?, ?> ctrl : mCtrls) {
            ctrl.onStackManagerInitialized(stackManager);
        }
        for (RCtrlBase<?, ?> ctrl : mCtrls) {
            ctrl.onReadyCtrl();
        }
    }

    public void destroy() {
        // Reverse of start order. Every controller detaches before any is destroyed.
        for (int i = mCtrls.size() - 1; i >= 0; i--) {
            mCtrls.get(i).onDetach();
        }
        for (int i = mCtrls.size() - 1; i >= 0; i--) {
            mCtrls.get(i).onDestroyCtrl();
        }
        // Cleared only after all onDestroyCtrl calls, so Controllers.get() still works inside
        // them. Afterwards get() throws and isDestroyed() is true.
        Controllers.set(null);
        Observables.set(null);
    }

    @Override
    public RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl() {
        return mSettingsCtrl;
    }

    @Override
    public RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl() {
        return mAccountsCtrl;
    }

    @Override
    public RCtrlBase<Object, IBillingCtrlActions> getBillingCtrl() {
        return mBillingCtrl;
    }

    @Override
    public RCtrlBase<IBroadworksCtrlObserver, IBroadworksCtrlActions> getBroadworksCtrl() {
        return mBroadworksCtrl;
    }

    @Override
    public RCtrlBase<Object, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl() {
        return mBWServiceMgtCtrl;
    }

    @Override
    public RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> getBWContactCtrl() {
        return mBWContactCtrl;
    }

    @Override
    public RCtrlBase<Object, IProvisioningCtrlActions> getProvisioningCtrl() {
        return mProvisioningCtrl;
    }

    @Override
    public RCtrlBase<Object, ILdapContactCtrlEvents> getLdapContactCtrl() {
        return mLdapContactCtrl;
    }

    @Override
    public RCtrlBase<Object, IGenbandContactCtrlEvents> getGenbandContactCtrl() {
        return mGenbandContactCtrl;
    }

    @Override
    public RCtrlBase<Object, IContactsCtrlEvents> getContactsCtrl() {
        return mContactsCtrl;
    }

    @Override
    public RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl() {
        return mBuddyCtrl;
    }

    @Override
    public RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl() {
        return mPresenceCtrl;
    }

    @Override
    public RCtrlBase<Object, IPhoneCtrlEvents> getPhoneCtrl() {
        return mPhoneCtrl;
    }

    @Override
    public RCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl() {
        return mImCtrl;
    }

    /** the stack the controllers were started with */
    public SipStackManager getSipStackManager() {
        // Null until start() has run.
        return mStackManager;
    }

    /** the call log on this device */
    public CallLogCtrl getLocalCommLogCtrl() {
        return mCallLogCtrl;
    }

    /** the BroadWorks account's calls are logged with the others, so its call log is the local one */
    public CallLogCtrl getBroadWorksCommLogCtrl() {
        return mCallLogCtrl;
    }

    @Override
    public RCtrlBase<ICollaborationObserver, CollaborationController> getCollaborationCtrl() {
        return mCollaborationCtrl;
    }
}
