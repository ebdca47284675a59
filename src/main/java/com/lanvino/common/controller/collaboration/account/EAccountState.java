package com.lanvino.common.controller.collaboration.account;

/**
 * Where the conference account stands with the conference service.
 */
public enum EAccountState {
    /**
     * Set only at creation; the state callbacks set the other two.
     */
    REGISTERING,
    REGISTERED,
    UNREGISTERED
}
