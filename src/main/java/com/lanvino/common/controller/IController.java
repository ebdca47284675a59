/*
 * Gives each controller of a run as an RCtrlBase whose first type argument is the observer type it
 * notifies and whose second is the actions type its getEvents returns. A controller that holds
 * this interface can call another controller's actions, as BWServiceMgtCtrl does with the
 * BroadWorks contact controller, or subscribe to its observable. Where the observer type is
 * Object, the controller names no observer interface of its own here, so its observable carries
 * untyped observers.
 */
package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlActions;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlObserver;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.contacts.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contacts.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contacts.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contacts.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;

public interface IController {

    RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl();

    RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl();

    /**
     * Billing answers whether an item such as the BroadWorks feature has been purchased; its
     * observable takes Object, so it has no typed callbacks.
     */
    RCtrlBase<Object, IBillingCtrlActions> getBillingCtrl();

    RCtrlBase<IBroadworksCtrlObserver, IBroadworksCtrlActions> getBroadworksCtrl();

    RCtrlBase<Object, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl();

    /**
     * Its actions include reloadContactData, which BWServiceMgtCtrl calls when all BroadWorks data
     * is reloaded.
     */
    RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> getBWContactCtrl();

    RCtrlBase<Object, IProvisioningCtrlActions> getProvisioningCtrl();

    RCtrlBase<Object, ILdapContactCtrlEvents> getLdapContactCtrl();

    RCtrlBase<Object, IGenbandContactCtrlEvents> getGenbandContactCtrl();

    RCtrlBase<Object, IContactsCtrlEvents> getContactsCtrl();

    RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl();

    RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl();

    RCtrlBase<Object, IPhoneCtrlEvents> getPhoneCtrl();

    RCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl();

    /**
     * Here the actions type is the CollaborationController class itself rather than an interface.
     */
    RCtrlBase<ICollaborationObserver, CollaborationController> getCollaborationCtrl();
}
