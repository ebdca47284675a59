/*
 * The two provisioning login states: logged out or logged in.
 */
package com.lanvino.common.controller.provisioning.core;

public enum EProvisioningState {
    LoggedOut,
    LoggedIn
}
