/*
 * Checks how SipAddressUtils splits a user@domain string and compares two addresses, using plain
 * strings with no Android runtime.
 */
package com.lanvino.common.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SipAddressUtilsTest {

    @Test
    fun splitsUserAndDomain() {
        assertEquals("alice", SipAddressUtils.getUser("alice@host:5060"))
        assertEquals("host:5060", SipAddressUtils.getDomain("alice@host:5060"))
        // The true flag makes getDomain drop the port, so host:5060 becomes host.
        assertEquals("host", SipAddressUtils.getDomain("alice@host:5060", true))
        // A string with no @ gives an empty user, and one starting with @ gives an empty domain.
        assertEquals("", SipAddressUtils.getUser("alice"))
        assertEquals("", SipAddressUtils.getDomain("@host"))
        // The result keeps the user of the first argument and takes the domain from the second,
        // which starts with @.
        assertEquals("bob@example.com", SipAddressUtils.getAddress("bob@old.net", "@example.com"))
    }

    @Test
    fun comparesUserPartsWhenOnlyOneHasDomain() {
        // When only one side has a domain, only the user parts are compared; when both have
        // domains, different domains make them unequal.
        assertTrue(SipAddressUtils.compare("bob", "bob@host"))
        assertFalse(SipAddressUtils.compare("bob@a", "bob@b"))
    }
}
