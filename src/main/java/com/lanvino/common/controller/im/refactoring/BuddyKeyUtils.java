/*
 * Builds buddy keys from type, account and address, and parses them back by splitting on '|'.
 * Lists of keys are joined and split with ';'.
 */
package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.Participant.EParticipantType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Buddy keys name a remote party for one local account: "TYPE|account|address", for example
 * "XMPP|alice@example.com|bob@example.com". A list of keys is joined with ';'.
 */
public class BuddyKeyUtils {

    private static final String SEPARATOR = "|";
    private static final String LIST_SEPARATOR = ";";

    public static String getNewBuddyKey(EParticipantType type, String account, String address) {
        return type + SEPARATOR + account + SEPARATOR + address;
    }

    public static String getNewBuddyKey(EAccountType type, String account, String address) {
        // Sip maps to SIP, SmsApi to SMSAPI, and any other account type to XMPP.
        return getNewBuddyKey(type == EAccountType.Sip ? EParticipantType.SIP
                : type == EAccountType.SmsApi ? EParticipantType.SMSAPI : EParticipantType.XMPP, account, address);
    }

    public static String getNewBuddyKey(Buddy buddy) {
        return buddy.getUniqueIdentifier();
    }

    public static String getBuddyKey(Participant participant) {
        return participant.getKey();
    }

    private static String part(String key, int index) {
        // The limit of 3 leaves any further '|' inside the address, so "XMPP|a|b|c" gives address
        // "b|c". A key with fewer than three parts gives "" for every part.
        String[] parts = key.split("\\|", 3);
        return parts.length == 3 ? parts[index] : "";
    }

    /**
     * Null when the key names no known type.
     */
    public static EParticipantType getTypeFromNewBuddyKey(String key) {
        // The first part is compared exactly with each constant's name, so case must match. A key
        // that cannot be parsed gives "" and so returns null.
        for (EParticipantType type : EParticipantType.values()) {
            if (type.name().equals(part(key, 0))) {
                return type;
            }
        }
        return null;
    }

    public static String getAccountFromNewBuddyKey(String key) {
        return part(key, 1);
    }

    public static String getImAdressFromNewBuddyKey(String key) {
        return part(key, 2);
    }

    public static String getStringFromBuddyKeys(Collection<String> keys) {
        return String.join(LIST_SEPARATOR, keys);
    }

    public static List<String> getBuddyKeysFromString(String keys) {
        // An empty string gives an empty list that can be changed. Otherwise the list is
        // fixed-size and backed by the split array, and split drops trailing empty items, so
        // "a;b;" gives two keys.
        return keys.isEmpty() ? new ArrayList<>() : Arrays.asList(keys.split(LIST_SEPARATOR));
    }
}
