package com.lanvino.common.controller.im;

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
        return colon > at && at >= 0 ? address.substring(0, colon) : address;
    }
}
