/*
 * Checks T9DataProvider's digit search over contacts stored through a Robolectric contacts
 * provider. Each test creates contacts through the contacts API, builds a provider, runs filter()
 * until its callback fires, then reads the item list. The tests cover which contacts match, how
 * new contacts are taken up, and that clean() during filtering leaves no items.
 */
package com.lanvino.common.uireusable.dataprovider

import android.Manifest
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.voip.ShadowWorkerFilter
import contacts.ContactsProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class T9DataProviderTest {

    private fun create(name: String, number: String, softphone: String? = null) {
        val contact = Contact(Contact.Type.LOCAL, "").apply {
            displayName = name
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, number))
            softphone?.let { softphones.add(PhoneNumber(PhoneNumber.MainType.SOFTPHONE, -999, it)) }
        }
        Controllers.get().contacts.contactsApi.createContact(contact).blockingGet()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun allowContacts() {
        // Registers the contacts provider under the platform authority and grants read and write
        // access, so contacts can be stored and read back.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    }

    private fun T9DataProvider.filterAndWait(query: String): List<T9ListItem> {
        val filtered = CountDownLatch(1)
        filter(query) { filtered.countDown() }
        // Waits up to 200 x 50 ms = 10 s for the callback, draining the main looper between waits
        // in case the result is posted there.
        for (i in 1..200) {
            if (filtered.await(50, TimeUnit.MILLISECONDS)) break
            shadowOf(Looper.getMainLooper()).idle()
        }
        return (0 until itemsCount).map { getItemAt(it) }
    }

    @Test
    fun digitsMatchNamesNumbersAndSoftphones() {
        create("Jane Roe", "555-0100")
        create("Bob Stone", "+1 415 526 9999")
        create("Carl Ray", "555-0300", softphone = "5261")
        create("Dan Low", "555-0400")

        val provider = T9DataProvider(app)
        // On the phone keypad J, A and N are on 5, 2 and 6, so Jane Roe matches by name; Bob
        // matches by his number and Carl by his softphone, while Dan matches nothing.
        val items = provider.filterAndWait("526")
        assertEquals(listOf("Bob Stone 1 +1 415 526 9999", "Carl Ray 2 5261", "Jane Roe 0 555-0100"),
                items.map { "${it.displayName} ${it.matchType} ${it.number}" })
        assertEquals(T9DataProvider.SOFTPHONE_TYPE, items[1].numberType)
        // Match positions are keyed by contact id and number; the span found covers exactly the
        // 526 in Bob's number.
        val bobNumber = provider.smartDialNameMatcher!!.smartDialMatchPositions["${items[0].contactId}_+1 415 526 9999"]!!.single()
        assertEquals("526", "+1 415 526 9999".substring(bobNumber.start, bobNumber.end))
    }

    @Test
    fun contactsAddedWithinASecondAreBothFound() {
        val provider = T9DataProvider(app)
        assertEquals(emptyList<String>(), provider.filterAndWait("526").map { it.displayName })
        create("Eve Ash", "526-0001")
        Thread.sleep(300)
        create("Fay Oak", "526-0002")
        // the second change is taken up at the end of the one-second window
        Thread.sleep(2500)
        // The first search ran before either contact existed, so both must come from handling
        // later changes.
        assertEquals(listOf("Eve Ash", "Fay Oak"), provider.filterAndWait("526").map { it.displayName })
    }

    @Test
    @Config(shadows = [ShadowWorkerFilter::class])
    fun cleanedWhileFilteringKeepsNoResult() {
        create("Jane Roe", "555-0100")
        val provider = T9DataProvider(app)
        provider.filter("555")
        // the filtering thread has the result once the provider's synchronized filtering is over
        while (provider.smartDialNameMatcher == null) Thread.sleep(10)
        // An empty synchronized block waits until the provider's lock is free, so clean() runs
        // after filtering has finished.
        synchronized(provider) {}
        provider.clean()
        Thread.sleep(100)
        // Any result posted to the main thread is delivered here, and the count must still be 0.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, provider.itemsCount)
    }
}
