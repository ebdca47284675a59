/*
 * Registration states of an account; isRegistered is true for Registered alone.
 */
package com.lanvino.common.controller.accounts;

public enum EAccountStatus {
    Disabled,
    Unregistered,
    TryingToRegister,
    Registered,
    RegistrationFailed,
    Deregistered;

    public boolean isRegistered() {
        return this == Registered;
    }
}
