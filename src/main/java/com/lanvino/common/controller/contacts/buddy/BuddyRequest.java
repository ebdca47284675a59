package com.lanvino.common.controller.contacts.buddy;

import com.lanvino.common.controller.accounts.Account;

/**
 * A request from imAddress to subscribe to the presence of one of the user's XMPP accounts.
 */
public class BuddyRequest implements IBuddyRequest {

    /**
     * The account whose presence is asked for, and the address that asks for it; fixed once the
     * request is made.
     */
    final Account mAccount;
    final String mImAddress;

    BuddyRequest(Account account, String imAddress) {
        mAccount = account;
        mImAddress = imAddress;
    }
}
