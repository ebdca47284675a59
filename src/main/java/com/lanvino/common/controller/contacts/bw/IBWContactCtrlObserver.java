/*
 * Callback that observers get after reloadContactData has finished loading the whole enterprise
 * directory again.
 */
package com.lanvino.common.controller.contacts.bw;

public interface IBWContactCtrlObserver {

    void onContactListUpdated();
}
