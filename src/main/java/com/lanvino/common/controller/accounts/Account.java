/*
 * Holds one account's id, type, settings keyed by EAccountSetting, the user's on/off choice and
 * its registration status. A setting absent from the map reads as that key's default, so the map
 * needs only values that differ. Status starts Disabled and can be changed only from this package.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.EnumMap;
import java.util.Map;

/**
 * A SIP or XMPP account: its settings, whether the user enabled it and where its registration stands.
 */
public class Account {

    private final int mId;
    private final EAccountType mType;
    private final Map<EAccountSetting, Object> mSettings = new EnumMap<>(EAccountSetting.class);
    private boolean mEnabled;
    private EAccountStatus mStatus = EAccountStatus.Disabled;

    public Account(int id, EAccountType type) {
        mId = id;
        mType = type;
    }

    public int getId() {
        return mId;
    }

    public EAccountType getType() {
        return mType;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public EAccountStatus getAccountStatus() {
        return mStatus;
    }

    void setAccountStatus(EAccountStatus status) {
        mStatus = status;
    }

    public boolean isRegistered() {
        return mStatus.isRegistered();
    }

    /**
     * Returns the live map, not a copy: values put into it are what getSettingValue reads and what
     * AccountsCtrl saves.
     */
    public Map<EAccountSetting, Object> getAccountSettings() {
        return mSettings;
    }

    /**
     * A stored null counts as absent: if Nickname was never set, this returns
     * EAccountSetting.Nickname.getDefault().
     */
    public Object getSettingValue(EAccountSetting key) {
        Object value = mSettings.get(key);
        return value != null ? value : key.getDefault();
    }

    public String getStr(EAccountSetting key) {
        return (String) getSettingValue(key);
    }

    /**
     * The value is cast and unboxed, so the stored value or the key's default must be a Boolean.
     */
    public boolean getBool(EAccountSetting key) {
        return (Boolean) getSettingValue(key);
    }

    public void set(EAccountSetting key, Object value) {
        mSettings.put(key, value);
    }
}
