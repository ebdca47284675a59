package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.controller.settings.branding.EAccountType;

/**
 * Buddy keys name a remote party for one local account: "TYPE|account|address", for example
 * "XMPP|alice@example.com|bob@example.com".
 */
public class BuddyKeyUtils {

    public static String getNewBuddyKey(EAccountType type, String account, String address) {
        String prefix = type == EAccountType.Sip ? "SIP" : type == EAccountType.SmsApi ? "SMSAPI" : "XMPP";
        return prefix + "|" + account + "|" + address;
    }
}
