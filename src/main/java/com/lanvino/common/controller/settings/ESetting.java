/*
 * Names the app-wide settings. Settings stores each one under its constant's name, and a key with
 * nothing stored reads as its default. The default's type decides which reader works: Boolean for
 * getBool, Integer for getInt, String for getStr. List settings pass List.class and are read with
 * getList.
 */
package com.lanvino.common.controller.settings;

import java.util.List;

/**
 * The app's settings, each with its type and default value.
 */
public enum ESetting {
    /** no setting: the default of an annotation element that names one */
    None(null),
    AlertAllPushActivity(false),
    BIServerUrl(""),
    BISource(""),
    BillingPurchasedItems(""),
    BroadWorksAccountId(""),
    BroadWorksEnabled(false),
    BroadWorksEnterpriseCallLog(false),
    BroadWorksXsiPassword(""),
    BroadWorksXsiServer(""),
    BroadWorksXsiUsername(""),
    CallLogV2(true),
    /** dialled before the number by prefix calling; empty turns it off */
    CallPrefix(""),
    /**
     * Colors are kept as eight-digit hex strings and read with getStr.
     */
    ColorBrandDefault("FF1565C0"),
    ColorBrandTint("FF1E88E5"),
    ColorCallBackground("FF263238"),
    ColorCallText("FFFFFFFF"),
    ColorNavBar("FF0D47A1"),
    ContactDisplayOrder(0),
    ContactPermissionNeverAsk(false),
    ContactSortOrder(0),
    EnableBiometricAuthentication(false),
    EnableContactOrderButtons(false),
    FeatureAutoBuyBW(false),
    FeatureBroadWorks(false),
    FeatureBusinessIntel(false),
    FeatureCallRecording(false),
    FeatureFileTransfer(true),
    FeatureGenband(false),
    FeatureInsertUnicodeEmoticons(true),
    FeatureLimitSMSCompositionLength(false),
    FeaturePersistentChatRooms(true),
    FeatureProvisioning(false),
    FeaturePush(false),
    FeatureSMSApi(false),
    FeatureVoiceInput(false),
    FeatureWifiOnlyRegistration(false),
    FeatureX(false),
    HaveSoftphoneType(false),
    ImAlertSound(true),
    /**
     * The defaults for ImAlertTextTone and Ringtone are content URIs of the system notification
     * sound and ringtone.
     */
    ImAlertTextTone("content://settings/system/notification_sound"),
    ImAlertVibration(true),
    ImHyperlinkPreview(true),
    ImPresence(true),
    NoImAlertWhileOnCall(false),
    NotificationsActiveCallEnabled(true),
    NotificationsBuddyRequestEnabled(true),
    NotificationsEnabled(true),
    NotificationsIMEnabled(true),
    NotificationsMissedCallEnabled(true),
    NotificationsRemoteDebugEnabled(true),
    NotificationsSMSEnabled(true),
    /** in seconds */
    NotificationsSnoozeTime(30),
    NotificationsStatusEnabled(true),
    NotificationsUseHeadsUp(true),
    NotificationsVoicemailEnabled(true),
    PlayRingtone(true),
    ProvisioningPassword(""),
    /**
     * Has no default, so getList returns null until a list is stored with set.
     */
    ProvisioningStoredProfiles(List.class),
    ProvisioningUsername(""),
    PushAccountsManagedByClient(false),
    PushRegistered(false),
    RemoveFullyQualifiedNameFromContacts(false),
    Ringtone("content://settings/system/ringtone"),
    ShareAnonymousUsageData(false),
    ShowUriDomain(true),
    SingleTouchtoCall(false),
    Sms(false),
    StoredProvisioningPassword(""),
    StoredProvisioningUsername(""),
    UseLEDNotifications(true),
    Vibrate(true);

    private final Object mDefault;

    /**
     * @param aDefault the default value; a list setting passes List.class and has no default
     */
    ESetting(Object aDefault) {
        mDefault = aDefault;
    }

    public Object getDefault() {
        // Class markers are hidden, so None and List.class settings both report null. Settings.set
        // therefore compares a first stored list against null and always writes it.
        return mDefault instanceof Class ? null : mDefault;
    }
}
