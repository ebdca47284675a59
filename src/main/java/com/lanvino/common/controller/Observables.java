package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.util.IObservable;

/**
 * The running controllers' observables, for code that is not itself a controller.
 */
public class Observables {

    /**
     * Null before Controller.start and after Controller.destroy; get() throws then.
     */
    private static Observables sInstance;

    public final IObservable<IAccountsCtrlObserver> accounts;
    public final IObservable<IBuddyCtrlObserver> buddy;
    public final IObservable<IPresenceCtrlObserver> presence;

    /**
     * Only the accounts, buddy and presence observables are offered here. Other controllers'
     * observers are reached through Controller.
     */
    Observables(Controller controller) {
        accounts = controller.getAccountsCtrl().getObservable();
        buddy = controller.getBuddyCtrl().getObservable();
        presence = controller.getPresenceCtrl().getObservable();
    }

    static void set(Observables observables) {
        sInstance = observables;
    }

    public static Observables get() {
        if (sInstance == null) {
            throw new IllegalStateException("Controllers are not running");
        }
        return sInstance;
    }
}
