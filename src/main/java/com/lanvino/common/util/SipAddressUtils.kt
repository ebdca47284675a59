/*
 * Splits and rebuilds SIP-style user@domain strings. startIndexOfDomain finds where the domain
 * begins, and getUser, getDomain and isHasDomain build on it, while removeDomain and removePort
 * cut strings at '@' or ':'.
 */
package com.lanvino.common.util

import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.settings.EAccountSetting

object SipAddressUtils {

    @JvmStatic
    fun getAddress(address: String, domain: String): String {
        return if (address.isEmpty() || domain.isEmpty()) {
            ""
        } else {
            //Ignore previous domain
            "${removeDomain(address)}@${domain.removePrefix("@")}"
        }


    }

    @JvmStatic
    fun getAddress(account: Account) : String {
        val address = account.getStr(EAccountSetting.UserName)
        val domain = account.getStr(EAccountSetting.Domain)
        return getAddress(address, domain)
    }

    @JvmStatic
    fun getUser(address: String) : String {
        val startOfDomain = startIndexOfDomain(address)
        return if (startOfDomain > 0) {
            address.substring(0, startOfDomain - 1)
        } else ""
    }

    @JvmStatic
    @JvmOverloads
    fun getDomain(address: String, isRemovePort: Boolean = false) : String {
        val startOfDomain = startIndexOfDomain(address)
        val domain = if (startOfDomain > 0) {
            address.substring(startOfDomain, address.length)
        } else {
            ""
        }
        return if(isRemovePort) removePort(domain) else domain
    }

    @JvmStatic
    fun isHasDomain(address: String): Boolean {
        return startIndexOfDomain(address) > 0
    }

    @JvmStatic
    fun startIndexOfDomain(address: String): Int {
        // Points one past the first '@'; gives -1 when there is no '@', or when the '@' is the
        // first or the last character, e.g. "alice@host" gives 6 and "alice@" gives -1.
        val startOfDomain = address.indexOf('@') + 1
        // a leading '@' (no user part) does not count as a domain
        return if (startOfDomain > 1 && startOfDomain < address.length) {
            startOfDomain
        } else {
            -1
        }
    }

    @JvmStatic
    fun removeDomain(address: String): String {
        val endOfUser = address.indexOf('@')
        return if (endOfUser != -1) address.substring(0, endOfUser) else address
    }

    @JvmStatic
    fun removePort(address: String): String {
        // Cuts at the last ':', so getDomain("alice@host:5060", true) gives "host".
        val endOfHost = address.lastIndexOf(':')
        return if (endOfHost != -1) address.substring(0, endOfHost) else address
    }

    @JvmStatic
    fun compare(address1: String, address2: String): Boolean {
        // When both or neither have a domain, the strings must match exactly; otherwise only the
        // user parts are compared, so "alice" equals "alice@host".
        return if (isHasDomain(address1) == isHasDomain(address2)) {
            address1 == address2
        } else {
            removeDomain(address1) == removeDomain(address2)
        }
    }
}
