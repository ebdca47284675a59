/*
 * Stores provisioning profiles as one list under the ESetting.ProvisioningStoredProfiles setting,
 * using the username as key. Every operation reads the whole list from the settings controller.
 * Writes change that list in memory and then set the full list back. A missing list counts as
 * empty, and lookups go through findProfile, which returns the first profile whose username
 * matches.
 */
package com.lanvino.voip.ui.login.multiprofile;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.ProfileInfo;

import java.util.ArrayList;
import java.util.List;

public class MultiProfileRepository {
    private ISettingsCtrlActions mSettingsCtrlActions;

    public MultiProfileRepository(ISettingsCtrlActions settingsCtrlActions) {
        mSettingsCtrlActions = settingsCtrlActions;
    }

    public List<ProfileInfo> getAll() {
        // A null result from the settings controller becomes a new empty list, so callers never
        // get null here; that empty list is not saved.
        List<ProfileInfo> list = mSettingsCtrlActions.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo.class);
        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    public void deleteProfile(String username) {
        List<ProfileInfo> existingProfiles = mSettingsCtrlActions.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo.class);
        if (existingProfiles == null)
            existingProfiles = new ArrayList<>();
        ProfileInfo pi = findProfile(existingProfiles, username);
        // An unknown username returns before any write, so deleting a missing profile leaves the
        // setting untouched.
        if(pi == null) {
            return;
        }
        existingProfiles.remove(pi);
        // The whole list, minus the removed entry, replaces the stored setting.
        mSettingsCtrlActions.set(ESetting.ProvisioningStoredProfiles, existingProfiles);
    }
    public void storeProfile(ProfileInfo profile) {
        List<ProfileInfo> existingProfiles = mSettingsCtrlActions.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo.class);
        if (existingProfiles == null)
            existingProfiles = new ArrayList<ProfileInfo>();
        ProfileInfo existingProfile = findProfile(existingProfiles, profile.username);
        if (existingProfile != null){
            // A profile with the same username is replaced at its index, so list order is kept;
            // storing a profile for an existing username leaves the count unchanged, while a new
            // username grows it by one.
            existingProfiles.set(existingProfiles.indexOf(existingProfile), profile);
        } else {
            existingProfiles.add(profile);
        }
        mSettingsCtrlActions.set(ESetting.ProvisioningStoredProfiles, existingProfiles);
    }

    public boolean hasSavedProfile() {
        List<ProfileInfo> existingProfiles = mSettingsCtrlActions.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo.class);
        // True only when a stored list exists and has at least one entry.
        return existingProfiles != null && existingProfiles.size() > 0;
    }

    public ProfileInfo getProfileByUsername(final @Nullable String username) {
        List<ProfileInfo> existingProfiles = mSettingsCtrlActions.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo.class);
        if (existingProfiles == null){
            // Null means either that no list is stored or that no username matched.
            return null;
        }
        return findProfile(existingProfiles, username);
    }

    // Finds a profile by its username
    private @Nullable ProfileInfo findProfile(@NonNull List<ProfileInfo> existingProfiles, @Nullable String username) {
        for (int i = 0; i < existingProfiles.size(); i++) {
            ProfileInfo profile = existingProfiles.get(i);
            // TextUtils.equals treats two nulls as equal, so a null username matches a stored
            // profile whose username is also null.
            if (TextUtils.equals(profile.username, username)) {
                return profile;
            }
        }
        return null;
    }
}
