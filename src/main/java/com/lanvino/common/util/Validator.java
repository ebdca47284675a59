package com.lanvino.common.util;

import java.util.regex.Pattern;

public class Validator {

    private static final Pattern USER_NAME = Pattern.compile("[A-Za-z0-9._%+\\-!~*'()&=$,;?/]+(@[A-Za-z0-9.\\-]+(:\\d+)?)?");
    /**
     * The first character is a digit, * or #, after an optional +. After that, digits, *, #,
     * spaces, parentheses, dashes and dots are allowed, e.g. "+1 (555) 010-0000".
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9*#][0-9*# ()\\-.]*");

    /**
     * The user part of an anonymous caller's address, e.g. "anonymous@anonymous.invalid".
     */
    public static boolean isAnonymousAddress(String address) {
        return address != null && SipAddressUtils.removeDomain(address).equalsIgnoreCase("anonymous");
    }

    public static boolean isNumeric(String s) {
        // An empty string is not numeric. Character.isDigit also accepts non-ASCII digits.
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    public static boolean isValidUserName(String s) {
        return s != null && USER_NAME.matcher(s).matches();
    }

    public static boolean isValidPhoneNumber(String s) {
        return s != null && PHONE_NUMBER.matcher(s).matches();
    }

    /**
     * Ten North American digits, with or without the leading 1, as (NPA) NXX-XXXX; other numbers
     * are returned as they are.
     */
    public static String getMetaswitchFormattedNumber(String number) {
        // "+15550100000" and "15550100000" both become "(555) 010-0000". A "+1" prefix is stripped
        // at any length, and the length is checked afterwards. A null number throws.
        String digits = number.startsWith("+1") ? number.substring(2)
                : number.length() == 11 && number.startsWith("1") ? number.substring(1) : number;
        if (digits.length() != 10 || !isNumeric(digits)) {
            return number;
        }
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }
}
