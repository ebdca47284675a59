package com.lanvino.common.controller.im;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomUtilsKt;

import java.util.Calendar;

public class ImpsUtils {

    /**
     * "user@domain" gives "user"; an address without a domain is returned as it is.
     */
    public static String removeDomainFromAddress(String address) {
        int at = address.indexOf('@');
        return at < 0 ? address : address.substring(0, at);
    }

    /**
     * "user@host:5222" gives "user@host"; an address without a port is returned as it is.
     */
    public static String removePortFromDomain(String address) {
        int at = address.indexOf('@');
        int colon = address.lastIndexOf(':');
        // Only a colon after the '@' counts as a port: "a:b@host" is returned unchanged, as is any
        // address with no '@'.
        return colon > at && at >= 0 ? address.substring(0, colon) : address;
    }

    /**
     * The start of the local day that holds the given time, in milliseconds.
     */
    public static long getLocalMidnightTime(long time) {
        // Uses the device's default time zone, so the same time can give a different midnight in
        // another zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Whether the text ends with a surrogate pair, which an emoji outside the basic plane is.
     */
    public static boolean isLast2CharEmoji(CharSequence text) {
        int length = text.length();
        // Texts shorter than two chars give false, and so does a lone trailing surrogate.
        return length >= 2 && Character.isSurrogatePair(text.charAt(length - 2), text.charAt(length - 1));
    }

    /**
     * The key a buddy is found by: its unique identifier.
     */
    public static String getBuddyKey(Buddy buddy) {
        return buddy.getUniqueIdentifier();
    }

    /**
     * The account's own address, user@domain.
     */
    public static String getUserAtDomainForAccount(Account account) {
        return ChatRoomUtilsKt.getUserAtDomain(account);
    }

    /**
     * The number as an SMS goes to it: its digits, with a leading '+' kept.
     */
    public static String getSanitizedSMSNumber(PhoneNumber phoneNumber, Account account) {
        // Trimmed first so that leading spaces do not hide the '+'.
        String number = phoneNumber.getNumber().trim();
        String digits = number.replaceAll("[^0-9]", "");
        // Only a leading '+' is kept: "+1 (555) 010-0199" gives "+15550100199", and "00 44 20"
        // gives "004420".
        return number.startsWith("+") ? "+" + digits : digits;
    }
}
