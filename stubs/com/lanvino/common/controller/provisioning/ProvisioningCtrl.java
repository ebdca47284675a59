// Stands in for the provisioning service's sign-in, which cannot be had here: a login takes the credentials as given.
package com.lanvino.common.controller.provisioning;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.ProfileInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.voip.ui.login.multiprofile.MultiProfileRepository;

/**
 * Stand-in for the provisioning service, which can't be reached here: login takes the credentials
 * as given, makes them the provisioning and the stored credentials, and stores the user's profile
 * among the stored profiles.
 */
public class ProvisioningCtrl extends RCtrlBase<Object, IProvisioningCtrlActions> implements IProvisioningCtrlActions {

    private EProvisioningState mLoginState = EProvisioningState.LoggedOut;

    public ProvisioningCtrl(@NonNull Context context) {
        super(context);
    }

    @Override
    public EProvisioningState getLoginState() {
        return mLoginState;
    }

    public void login(String username, String password) {
        ISettingsCtrlActions settings = Settings.get(getContext());
        settings.set(ESetting.ProvisioningUsername, username);
        settings.set(ESetting.ProvisioningPassword, password);
        settings.set(ESetting.StoredProvisioningUsername, username);
        settings.set(ESetting.StoredProvisioningPassword, password);
        ProfileInfo profile = new ProfileInfo();
        profile.username = username;
        new MultiProfileRepository(settings).storeProfile(profile);
        mLoginState = EProvisioningState.LoggedIn;
    }

    @Override
    public IProvisioningCtrlActions getEvents() {
        return this;
    }
}
