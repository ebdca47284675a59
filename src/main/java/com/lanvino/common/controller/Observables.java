package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.util.IObservable;

/**
 * The running controllers' observables, for code that is not itself a controller.
 */
public class Observables {

    private static Observables sInstance;

    public final IObservable<IAccountsCtrlObserver> accounts;

    Observables(Controller controller) {
        accounts = controller.getAccountsCtrl().getObservable();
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
