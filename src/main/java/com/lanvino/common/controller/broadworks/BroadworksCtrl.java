/*
 * Keeps the credentials of the account used for BroadWorks calls in step with the settings,
 * license and billing state. onStartCtrl takes the settings, accounts and billing action
 * interfaces and observes account status. Once the SIP stack manager is ready it runs
 * reInitBroadworks and starts observing a fixed set of settings, whose changes rerun that same
 * step. getBroadWorksAccount chooses the account and fills in empty credentials. reInitBroadworks
 * and the account status observer then overwrite them with the XSI pair or a provisioning pair.
 * Both callbacks use the fields set in onStartCtrl.
 */
package com.lanvino.common.controller.broadworks;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.EnumSet;
import java.util.Set;

public class BroadworksCtrl extends RCtrlBase<IBroadworksCtrlObserver, IBroadworksCtrlActions>
		implements IBroadworksCtrlActions {
	private static final String TAG = "BroadworksCtrl";
	private IAccountsCtrlActions mAccountsCtrl;
	private ISettingsCtrlActions mSettingsCtrl;
	private IBillingCtrlActions mBillingCtrl;
	/**
	 * Only changes to these keys rerun reInitBroadworks; the provisioning keys it reads are not in
	 * the set, so changing them alone triggers nothing here.
	 */
	private final Set<ESetting> mObservedSettings = EnumSet.of(
			ESetting.FeatureBroadWorks
			, ESetting.BroadWorksEnabled
			, ESetting.BillingPurchasedItems
			, ESetting.BroadWorksXsiUsername
			, ESetting.BroadWorksXsiPassword
			, ESetting.BroadWorksAccountId
			);
	
	public BroadworksCtrl(@NonNull Context c) {
		super(c);
	}

	@Override
	public void onStartCtrl(IController aController) {
		super.onStartCtrl(aController);
		mSettingsCtrl = aController.getSettingsCtrl().getEvents();
		mAccountsCtrl = aController.getAccountsCtrl().getEvents();
		mBillingCtrl = (IBillingCtrlActions) aController.getBillingCtrl().getEvents();
		// The observer is attached weakly and is detached again in onDestroyCtrl.
		aController.getAccountsCtrl().getObservable().attachWeakObserver(mAccountsObserver);
	}

	@Override
	public void onStackManagerInitialized(@NonNull SipStackManager aSipStackMgr) {
		super.onStackManagerInitialized(aSipStackMgr);
		reInitBroadworks();
		// The observer is attached after the first reInitBroadworks, so any BroadWorksAccountId
		// write made during that run does not reach it.
		mSettingsCtrl.attachObserver(mSettingsObserver, mObservedSettings);
	}
	
	@Override
	public void onReadyCtrl() {
		super.onReadyCtrl();
		
	}
	
	@Override
	public void onDestroyCtrl() {
		// Observers are detached before the fields are nulled, because both handlers dereference
		// mSettingsCtrl and mAccountsCtrl.
		getController().getAccountsCtrl().getObservable().detachObserver(mAccountsObserver);
		mSettingsCtrl.detachObserver(mSettingsObserver);
		mAccountsCtrl = null;
		mSettingsCtrl = null;
		super.onDestroyCtrl();
	}
	
	public void fireOnBroadWorksSettingsChanged() {

	}
	
	public boolean isBroadworksEnabled() {
		// Needs both the feature flag and the user toggle, plus any one of a free or trial base
		// license, the auto-buy flag, or a purchased BroadWorks item. For example, a trial license
		// with both flags on is enabled without a purchase. Before start or after destroy,
		// mSettingsCtrl is null and the result is false.
		return mSettingsCtrl != null
			&& mSettingsCtrl.getBool(ESetting.FeatureBroadWorks)
			&& mSettingsCtrl.getBool(ESetting.BroadWorksEnabled)
			&& ((LicenseUtil.getAppBaseLicenseType(getContext()) == EBaseLicenseType.eFree)
					|| (LicenseUtil.getAppBaseLicenseType(getContext()) == EBaseLicenseType.eTrial)
					|| mSettingsCtrl.getBool(ESetting.FeatureAutoBuyBW)
					|| mBillingCtrl.isPurchased(EBillingItem.BroadWorksFeature));
	}
	
	@Override
	public IBroadworksCtrlActions getEvents() {
		return this;
	}
	
	/**
	 * Get account that is allowed to make BroadWorks calls.
	 * XSI username/password field in account settings will be populated with BroadWorks user/password
	 * The call will fail only if both Broadworks and primary account are missing.
	 */
	public Account getBroadWorksAccount() throws BroadWorksException {
		// Never returns null: a missing configured account falls back to the primary account, and
		// if that is missing too it throws.
		Account account = mAccountsCtrl.getAccount(mSettingsCtrl.getStr(ESetting.BroadWorksAccountId));
		if (account == null) {
			//no account id found, let's take the default account
			account = mAccountsCtrl.getPrimaryAccount();
			if (account == null) {
				throw new BroadWorksException("No BroadWorks and no primary account defined.");
			}
			// The primary account's nickname is stored as the id, so later calls look it up by
			// that value instead of falling back again.
			mSettingsCtrl.set(ESetting.BroadWorksAccountId, account.getStr(EAccountSetting.Nickname));
		}

		// Credentials are filled only when either BroadWorks field is empty. The order is: the XSI
		// pair if both parts are set; else the account's own auth name and password when there is
		// no provisioning username; else the provisioning pair. The account is then saved through
		// changeAccount.
		if (TextUtils.isEmpty(account.getStr(EAccountSetting.BwUserName)) ||
				TextUtils.isEmpty(account.getStr(EAccountSetting.BwPassword))) {
			// no credentials configured for the account, let's feed BroadWorks credentials in
			if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername)) &&
					!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword))) {
				// use broadworks credentials, if there are any
				account.set(EAccountSetting.BwUserName, mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername));
				account.set(EAccountSetting.BwPassword, mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword));

			} else if(TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ProvisioningUsername))) {
					// or feed it with account credentials
					account.set(EAccountSetting.BwUserName, account.getStr(EAccountSetting.AuthName));
					account.set(EAccountSetting.BwPassword, account.getStr(EAccountSetting.Password));
			}
			else {
				account.set(EAccountSetting.BwUserName, mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
				account.set(EAccountSetting.BwPassword, mSettingsCtrl.getStr(ESetting.ProvisioningPassword));
			}
			
			mAccountsCtrl.changeAccount(account, true);
		}
		
		return account;
	}


	
	private void reInitBroadworks() {
		if (isBroadworksEnabled()) {
			//prepare broadworks credentials, falling back to stored provisioning credentials
			String username;
			String password;
			if (TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername)) ||
					TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword))) {
				// This step falls back to the stored provisioning pair, while the account status
				// observer falls back to the current provisioning pair.
				username = mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername);
				password = mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword);
			}
			else {
				username = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
				password = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
			}
			
			try {
				//prepare broadworks account
				Account account = getBroadWorksAccount();
				// The XSI pair or the stored provisioning pair replaces what getBroadWorksAccount
				// filled in, unless that pair is empty.
				if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
					account.set(EAccountSetting.BwUserName, username);
					account.set(EAccountSetting.BwPassword, password);
				}
				
				// Saved even when the pair was empty and nothing changed, so the account may be
				// written twice in one run.
				mAccountsCtrl.changeAccount(account, true);
			} catch (BroadWorksException e) {
				// The exception is only thrown when no account exists at all, so the failure is
				// logged and the run does nothing further.
				Log.i(TAG, e.getMessage());
			}
		}
	}
	
	private ISettingsCtrlObserver mSettingsObserver = new ISettingsCtrlObserver() {
		@Override
		public void onSettingsChanged(Set<ESetting> aKeys) {
			// Every observed key change reruns the whole step, whichever key changed.
			reInitBroadworks();
		}
		
		@Override
		public void onOwnerChanged() {
		}
	};

	private IAccountsCtrlObserver mAccountsObserver = new IAccountsCtrlObserver() {
		@Override
		public void onAccountStatusChanged(Account aAccount, boolean aIsRegistered) {
			try {
				// This runs before the enabled check, so it may store an account id or fill in
				// credentials even while BroadWorks is disabled.
				Account broadWorksAccount = getBroadWorksAccount();
				if (isBroadworksEnabled() && broadWorksAccount != null && aAccount.getId() == broadWorksAccount.getId()) {

					// Prepare broadworks credentials.
					String username;
					String password;
					// The fallback here is the current provisioning pair, unlike the stored pair
					// that reInitBroadworks uses.
					if (TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername)) ||
							TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword))) {
						// Attempt to fetch credentials from provisioning
						username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
						password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
					} else {
						username = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
						password = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
					}

					// An empty pair skips the update, so the account keeps the credentials it has.
					if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
						// Use the acquired credentials, if there are any.
						broadWorksAccount.set(EAccountSetting.BwUserName, username);
						broadWorksAccount.set(EAccountSetting.BwPassword, password);

						mAccountsCtrl.changeAccount(broadWorksAccount, true);
						// BroadWorks data is reloaded only after a non-empty pair was applied to
						// the account whose status changed.
						getController().getBWServiceMgtCtrl().getEvents().reloadAllBroadWorksData();
					}
				}
			} catch (BroadWorksException e) {
				// Without any account, the status change is logged and ignored.
				Log.i(TAG, e.getMessage());
			}
		}
		
		@Override
		public void onPrimaryAccountChanged(Account aAccount) {
		}
		
		@Override
		public void onAccountsChanged(AccountsChangeInfo aChange) {
		}

		@Override
		public void onAccountVMNumberChanged(VoiceMail aVM) {
		}

		@Override
		public void onServiceConnectionStatusChanged(boolean aIsConnected) {
		}
	};
}
