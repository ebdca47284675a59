/*
 * Collects the action objects of a controller run into one static slot that the rest of the app
 * reads through get. Most fields are what each controller's getEvents returns; license and base
 * hold controller objects directly. The constructor and set are package-private, so only code in
 * this package can build and install a snapshot. The fields are final, so an installed snapshot
 * never changes. Until set gets a non-null value, or after it gets null, get throws and
 * isDestroyed reports true.
 */
package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.calllog.CallLogCtrl;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.contacts.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contacts.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.license.LicenseCtrl;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * The running controllers' actions, for code that is not itself a controller.
 */
public class Controllers {

    /**
     * Null before the first set and after set(null); get and isDestroyed both read this null state
     * as the controllers not running.
     */
    private static Controllers sInstance;

    public final ISettingsCtrlActions settings;
    public final IAccountsCtrlActions accounts;
    public final LicenseCtrl license;
    public final IProvisioningCtrlActions provisioning;
    public final ILdapContactCtrlEvents ldapContact;
    public final IGenbandContactCtrlEvents genbandContact;
    public final IContactsCtrlEvents contacts;
    public final IBuddyCtrlEvents buddy;
    public final IPresenceCtrlEvents presence;
    public final IPhoneCtrlEvents phone;
    public final IImCtrlEvents im;
    public final CallLogCtrl callLog;
    /** the controller itself */
    public final Controller base;
    public final CollaborationController collaboration;

    Controllers(Controller controller) {
        settings = controller.getSettingsCtrl().getEvents();
        accounts = controller.getAccountsCtrl().getEvents();
        // Taken from the controller's field as the license controller object itself, not through
        // getEvents as most of the others are.
        license = controller.mLicenseCtrl;
        provisioning = controller.getProvisioningCtrl().getEvents();
        ldapContact = controller.getLdapContactCtrl().getEvents();
        genbandContact = controller.getGenbandContactCtrl().getEvents();
        contacts = controller.getContactsCtrl().getEvents();
        buddy = controller.getBuddyCtrl().getEvents();
        presence = controller.getPresenceCtrl().getEvents();
        phone = controller.getPhoneCtrl().getEvents();
        im = controller.getImCtrl().getEvents();
        callLog = controller.getLocalCommLogCtrl().getEvents();
        base = controller;
        collaboration = controller.getCollaborationCtrl().getEvents();
    }

    /**
     * Passing null makes get throw and isDestroyed return true from then on.
     */
    static void set(Controllers controllers) {
        sInstance = controllers;
    }

    /**
     * Throws IllegalStateException instead of returning null, so a caller that may run outside a
     * controller run can check isDestroyed first.
     */
    public static Controllers get() {
        if (sInstance == null) {
            throw new IllegalStateException("Controllers are not running");
        }
        return sInstance;
    }

    /**
     * True before the first set as well as after teardown, since both leave the slot null.
     */
    public static boolean isDestroyed() {
        return sInstance == null;
    }
}
