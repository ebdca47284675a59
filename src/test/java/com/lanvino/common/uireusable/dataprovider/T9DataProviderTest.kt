package com.lanvino.common.uireusable.dataprovider

import android.Manifest
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import contacts.ContactsProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

    @Test
    fun digitsMatchNamesNumbersAndSoftphones() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        create("Jane Roe", "555-0100")
        create("Bob Stone", "+1 415 526 9999")
        create("Carl Ray", "555-0300", softphone = "5261")
        create("Dan Low", "555-0400")

        val provider = T9DataProvider(app)
        val filtered = CountDownLatch(1)
        provider.filter("526") { filtered.countDown() }
        for (i in 1..200) {
            if (filtered.await(50, TimeUnit.MILLISECONDS)) break
            shadowOf(Looper.getMainLooper()).idle()
        }

        val items = (0 until provider.itemsCount).map { provider.getItemAt(it) }
        assertEquals(listOf("Bob Stone 1 +1 415 526 9999", "Carl Ray 2 5261", "Jane Roe 0 555-0100"),
                items.map { "${it.displayName} ${it.matchType} ${it.number}" })
        assertEquals(T9DataProvider.SOFTPHONE_TYPE, items[1].numberType)
        val bobNumber = provider.smartDialNameMatcher!!.smartDialMatchPositions["${items[0].contactId}_+1 415 526 9999"]!!.single()
        assertEquals("526", "+1 415 526 9999".substring(bobNumber.start, bobNumber.end))
    }
}
