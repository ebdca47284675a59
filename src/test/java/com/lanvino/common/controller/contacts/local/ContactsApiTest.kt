/*
 * Robolectric tests for the local contacts API over a test ContactsProvider registered at the
 * system contacts authority, with read and write permissions granted before each test. jane builds
 * one contact with names, a company, an email, two phone numbers and a softphone address. The
 * tests create it, look it up through query builders by number, display name or id, update and
 * remove it, and check the URIs emitted on the API's observable. Further tests cover the voicemail
 * contact of the primary account, provider changes reaching the stream after MainActivity gets the
 * read grant, a denied write permission, and the contact order taken from system settings.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.permission.PermissionRequestCode
import com.lanvino.voip.LanvinoApplication
import com.lanvino.voip.ui.main.MainActivity
import contacts.ContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsApiTest {

    private val app = RuntimeEnvironment.getApplication() as LanvinoApplication
    private val api get() = Controllers.get().contacts.contactsApi

    @Before
    fun setUpProvider() {
        // Registers the test provider under ContactsContract.AUTHORITY, so the API's content
        // resolver queries reach it.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Both permissions are granted here; the write-denial test revokes WRITE_CONTACTS itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    }

    /**
     * A new contact uses the default id and rawId. An update passes the stored id and rawId so
     * that the edit targets the existing contact.
     */
    private fun jane(id: String = "", rawId: Int = 0) = Contact(Contact.Type.LOCAL, id).apply {
        this.rawId = rawId
        displayName = "Jane Roe"
        firstName = "Jane"
        lastName = "Roe"
        company = "Acme"
        emails.add("jane@example.com")
        phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, "+1 555 526 1000"))
        phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_WORK, "555-0199"))
        // The softphone address is kept apart from the phone numbers and comes last in
        // allPhoneNumbers.
        softphones.add(PhoneNumber(PhoneNumber.MainType.SOFTPHONE, -999, "jane@sip.example.com"))
    }

    @Test
    fun createdContactIsFoundByEitherNumberWithAllItsData() {
        val id = api.createContact(jane()).blockingGet()

        // "sip:15555261000" finds the contact stored as "+1 555 526 1000" despite the prefix, the
        // plus sign and the spaces.
        val found = api.contact.byNumber("sip:15555261000").withAllData().asMaybe().blockingGet()
        assertEquals(id, found.id)
        assertEquals(Contact.Type.LOCAL, found.type)
        assertEquals(listOf("Jane Roe", "Jane", "Roe", "Acme"), listOf(found.displayName, found.firstName, found.lastName, found.company))
        assertEquals(listOf("jane@example.com"), found.emails)
        assertEquals(listOf("+1 555 526 1000", "555-0199", "jane@sip.example.com"), found.allPhoneNumbers.map { it.number })

        assertEquals(id, api.contact.byNumber("jane@sip.example.com").asMaybe().blockingGet().id)
        // "555 0199" matches the stored "555-0199". Adding a display name narrows the match, so
        // "Joe" gives an empty result.
        assertEquals(id, api.contact.byNumber("555 0199").andDisplayName("Jane Roe").asMaybe().blockingGet().id)
        assertTrue(api.contact.byNumber("555 0199").andDisplayName("Joe").asMaybe().isEmpty.blockingGet())
        // The same query with the criteria in reverse order finds the same contact.
        assertEquals(id, api.contact.byDisplayName("Jane Roe").andNumber("555 0199").asMaybe().blockingGet().id)
        assertEquals(1, api.count().blockingGet())
    }

    @Test
    fun updateAndRemoveChangeTheContactAndEmitItsUri() {
        // Subscribes before the create, so every change emission is counted.
        val changes = api.observable.test()
        val id = api.createContact(jane()).blockingGet()
        // The rawId is read back from storage because the update needs it.
        val rawId = api.contact.byId(id).asMaybe().blockingGet().rawId

        val janet = jane(id, rawId).apply {
            displayName = "Janet Roe"
            // Drops the work number at index 1 and the softphone. Only the mobile number remains
            // afterwards, so the update replaces the phone lists rather than merging them.
            phones.removeAt(1)
            softphones.clear()
        }
        assertEquals(id, api.updateContact(janet).blockingGet())
        val updated = api.contact.byId(id).withAllData().asMaybe().blockingGet()
        assertEquals("Janet Roe", updated.displayName)
        assertEquals(listOf("+1 555 526 1000"), updated.allPhoneNumbers.map { it.number })
        assertEquals(listOf("jane@example.com"), updated.emails)

        // After removal the softphone address no longer resolves, and the count is 0.
        api.removeContact(id).blockingAwait()
        assertTrue(api.contact.byId(id).asMaybe().isEmpty.blockingGet())
        assertTrue(api.contact.byNumber("jane@sip.example.com").asMaybe().isEmpty.blockingGet())
        assertEquals(0, api.count().blockingGet())

        // Create, update and remove each emit the contact's own URI once, three in all.
        val contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id.toLong())
        assertEquals(listOf<Uri>(contactUri, contactUri, contactUri), changes.values())
    }

    @Test
    fun theVoiceMailNumberOfThePrimaryAccountIsTheVoiceMailContact() {
        // An enabled account with voicemail number 8000 makes a lookup of "sip:8000" return a
        // VOICE_MAIL contact named Voicemail.
        Controllers.get().accounts.changeAccount(Account(1, EAccountType.Sip).apply {
            set(EAccountSetting.Nickname, "work")
            set(EAccountSetting.VMNumber, "8000")
            setEnabled(true)
        }, false)
        val voiceMail = api.contact.byNumber("sip:8000").asMaybe().blockingGet()
        assertEquals(Contact.Type.VOICE_MAIL, voiceMail.type)
        assertEquals("Voicemail", voiceMail.displayName)
    }

    @Test
    fun providerChangesReachTheStreamOnceTheActivityHearsReadingIsGranted() {
        val changes = api.observable.test()
        // MainActivity receives a READ_CONTACTS grant for the contacts-init request code. After
        // that, a provider change on Contacts.CONTENT_URI, delivered by idling the main looper, is
        // emitted once.
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
                .onRequestPermissionsResult(PermissionRequestCode.CP_PERMISSION_INIT_CONTACTS, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(ContactsContract.Contacts.CONTENT_URI), changes.values())
    }

    @Test
    fun withoutWritePermissionNothingIsCreated() {
        // With write denied, createContact errors and the count stays 0.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS)
        api.createContact(jane()).test().assertError(Exception::class.java)
        assertEquals(0, api.count().blockingGet())
    }

    @Test
    fun contactOrderFollowsTheSystemSettingWhenItIsReadable() {
        val settings = Controllers.get().settings
        // Without the system values the user chooses the order.
        assertTrue(settings.getBool(ESetting.EnableContactOrderButtons))

        // The buttons are turned off first, so the later true proves that construction turned them
        // back on.
        settings.set(ESetting.EnableContactOrderButtons, false)
        // Both system values are set to 2. Building and destroying a ContactsApiImpl is enough to
        // copy them into the app settings and keep the buttons off.
        Settings.System.putInt(app.contentResolver, "android.contacts.DISPLAY_ORDER", 2)
        Settings.System.putInt(app.contentResolver, "android.contacts.SORT_ORDER", 2)
        ContactsApiImpl(app, app.controller).destroy()
        assertEquals(2, settings.getInt(ESetting.ContactDisplayOrder))
        assertEquals(2, settings.getInt(ESetting.ContactSortOrder))
        assertFalse(settings.getBool(ESetting.EnableContactOrderButtons))

        // A sort value of 7 is not taken over: the stored sort order stays 2, and the order
        // buttons are enabled again.
        Settings.System.putInt(app.contentResolver, "android.contacts.SORT_ORDER", 7)
        ContactsApiImpl(app, app.controller).destroy()
        assertEquals(2, settings.getInt(ESetting.ContactSortOrder))
        assertTrue(settings.getBool(ESetting.EnableContactOrderButtons))
    }
}
