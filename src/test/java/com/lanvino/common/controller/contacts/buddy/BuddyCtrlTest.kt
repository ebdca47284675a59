/*
 * Robolectric tests for the buddy controller against an in-process XMPP server on which ann, bob
 * and carol are provisioned before each test. Ann logs in as an enabled app account through
 * logInAnn. Other users connect directly through the SDK with logIn and act as remote peers.
 * Roster items and vCards are placed on the server first; the app learns them when ann logs in or,
 * for later changes, after settle(). The tests cover sort order by setting, presence and
 * subscription-request notifications to observers attached through Observables, lookup by vCard
 * phone number, and add-buddy validation with roster error reporting.
 */
package com.lanvino.common.controller.contacts.buddy

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiRoster
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.pb.Xmpp
import com.counterpath.sdk.pb.Xmpproster.XmppPresenceStatus
import com.counterpath.sdk.pb.Xmppvcard
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.Observables
import com.lanvino.common.controller.presence.IPresenceCtrlObserver
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.settleThreads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuddyCtrlTest {

    private val buddies get() = Controllers.get().buddy
    /**
     * Ann's full address, used as the roster owner in every addRosterItem call.
     */
    private val ann = "ann@example.com"

    @Before
    fun provisionUsers() {
        // The server is reset first so that each test starts from only these three users.
        XmppServer.get().reset()
        for (user in listOf(ann, "bob@example.com", "carol@example.com")) {
            XmppServer.get().addUser(user, "secret")
        }
    }

    /** Lets the SDK thread and the main thread answer each other until both are idle. */
    private fun settle() = settleThreads(rounds = 4)

    /**
     * Ann is account 1 in the app, so her roster and presence flow into the buddy controller. The
     * settle waits for her login to complete.
     */
    private fun logInAnn() {
        addEnabledAccount(1, EAccountType.Xmpp, "ann", "secret", nickname = "Ann")
        settle()
    }

    /**
     * Creates and enables an SDK account outside the app's account list, so the user acts as a
     * remote peer that ann's client observes. The caller keeps the returned account to publish
     * from it or disable it.
     */
    private fun logIn(user: String) = XmppAccount.create(Xmpp.XmppAccountSettings(user, "example.com", "secret")).apply { enable() }

    @Test
    fun rosterBuddiesAreListedInTheSortOrderOfTheSetting() {
        // Bob is on the roster before login and carol is added after it, so the list is built from
        // both the initial roster and a later push.
        XmppServer.get().addRosterItem(ann, "bob@example.com", "Bob Young")
        // Own presence is Offline until ann's account is logged in; the last assertion checks that
        // it then reads Available.
        assertEquals(EPresenceStatus.Offline, Controllers.get().presence.presence.status)
        logInAnn()
        XmppServer.get().addRosterItem(ann, "carol@example.com", "Carol Adams")
        settle()

        // With value 1 Bob Young comes before Carol Adams, and with value 2 the order is reversed.
        // The sorted getters follow the setting immediately, with no settle in between.
        Controllers.get().settings.set(ESetting.ContactSortOrder, 1)
        assertEquals(listOf("Bob Young", "Carol Adams"), buddies.listOfAllBuddiesSorted.map { it.displayName })
        Controllers.get().settings.set(ESetting.ContactSortOrder, 2)
        assertEquals(listOf("Carol Adams", "Bob Young"), buddies.getListOfBuddiesSorted(Buddy.EBuddyType.XMPP).map { it.displayName })
        assertEquals(EPresenceStatus.Available, Controllers.get().presence.presence.status)
    }

    @Test
    fun presenceChangeReachesObservers() {
        XmppServer.get().addRosterItem(ann, "bob@example.com", "Bob Young")
        logInAnn()
        val changed = mutableListOf<String>()
        // Records each change as display name and status, so the order of notifications can be
        // asserted.
        val buddyObserver = object : IBuddyCtrlObserver {
            override fun onBuddyListUpdated() {}
            override fun onBuddyPresenceChanged(aChangedBuddy: Buddy) {
                changed.add(aChangedBuddy.displayName + ": " + aChangedBuddy.presence.status)
            }
            override fun onBuddyFilterChanged(aBuddyFilterType: IBuddyCtrlEvents.EBuddyFilterType?) {}
        }
        val remote = mutableListOf<String>()
        // Records the account URI, buddy URI, status and note of each remote presence report.
        val presenceObserver = object : IPresenceCtrlObserver {
            override fun onPresenceUpdate(previousPresence: OwnPresence, presence: OwnPresence) {}
            override fun onRemoteEndPresenceChanged(accountUri: String, buddyUri: String, status: EPresenceStatus, note: String) {
                remote.add("$accountUri $buddyUri $status $note")
            }
            override fun onSubscriptionRequest() {}
            override fun onBuddyRequestNumberChanged(newRequestCount: Int, oldRequestCount: Int) {}
        }
        // The observers are attached after ann's login, so only the changes caused by bob below
        // are recorded.
        Observables.get().buddy.attachObserver(buddyObserver)
        Observables.get().presence.attachObserver(presenceObserver)

        // Bob comes online, publishes Away with a note, then disables his account. The settle
        // after each step keeps the two changes as separate notifications in order.
        val bob = logIn("bob")
        XmppApiRoster.get(bob).publishPresence(XmppPresenceStatus.Away, "lunch")
        settle()
        bob.disable()
        settle()

        // Disabling bob's account is seen by ann as Offline.
        assertEquals(listOf("Bob Young: Away", "Bob Young: Offline"), changed)
        // The first remote report carries ann's account, bob's address, the Away status and the
        // note "lunch".
        assertEquals("ann@example.com bob@example.com Away lunch", remote[0])
        assertFalse(buddies.getBuddy("bob@example.com").isOnline)
    }

    @Test
    fun buddyIsFoundByAPhoneNumberOfItsVCard() {
        // The vCard stores the number with a dash, yet a lookup with digits only finds it.
        val phone = Xmppvcard.XmppVCardTelephone("555-0100", Xmppvcard.XmppVCardPhoneType.Cell)
        XmppServer.get().setVCard("bob@example.com", Xmppvcard.XmppVCard(listOf(phone), "", null))
        XmppServer.get().addRosterItem(ann, "bob@example.com", "Bob Young")
        XmppServer.get().addRosterItem(ann, "carol@example.com", "Carol Adams")
        // Ann logs in after the vCard and roster are on the server, so both are available from her
        // first roster load.
        logInAnn()

        assertEquals("Bob Young", buddies.getXmppBuddyByPhoneNumber("5550100").displayName)
        assertEquals(VCard.EPhoneType.Cell, buddies.getXmppBuddyByPhoneNumber("5550100").vCard.phoneList[0].phoneType)
        // A number no buddy has returns null rather than throwing; carol has no vCard at all.
        assertNull(buddies.getXmppBuddyByPhoneNumber("5550199"))
    }

    @Test
    fun acceptedRequestAddsTheBuddyAndClearsTheCount() {
        logInAnn()
        val counts = mutableListOf<Int>()
        val presenceObserver = object : IPresenceCtrlObserver {
            override fun onPresenceUpdate(previousPresence: OwnPresence, presence: OwnPresence) {}
            override fun onRemoteEndPresenceChanged(accountUri: String, buddyUri: String, status: EPresenceStatus, note: String) {}
            override fun onSubscriptionRequest() {}
            override fun onBuddyRequestNumberChanged(newRequestCount: Int, oldRequestCount: Int) {
                counts.add(newRequestCount)
            }
        }
        Observables.get().presence.attachObserver(presenceObserver)

        // Bob goes Available and adds ann to his roster, which reaches ann's client as a
        // subscription request.
        val bob = XmppApiRoster.get(logIn("bob"))
        bob.publishPresence(XmppPresenceStatus.Available, "")
        bob.addRosterItem(ann, "Ann")
        settle()
        assertEquals(1, Controllers.get().presence.newRequestsCount)
        // The controller is cast to BuddyCtrl to read buddyRequests; the first request is bob's.
        val request = (buddies as BuddyCtrl).buddyRequests[0]
        assertEquals(true, buddies.acknowledgeSubscriptionRequest(request, IBuddyRequest.EXmppResponseType.ACCEPT))
        settle()

        // The count reads 1 when the request arrives and 0 after acceptance. Bob is then ann's
        // only buddy and online, since he published Available.
        assertEquals(listOf(1, 0), counts)
        assertEquals(listOf("bob@example.com"), buddies.allBuddies.map { it.imAddress })
        assertEquals(true, buddies.getBuddy("bob@example.com").isOnline)
    }

    @Test
    fun addingBuddiesChecksTheAddressAndReportsRosterErrors() {
        // This check runs before any login, so there is no active account yet.
        assertEquals(AddNewXmppBuddyResult.NO_ACTIVE_ACCOUNT, buddies.addXmppBuddy("bob@example.com", "Bob", "Young"))
        logInAnn()
        // Subscribes an RxJava TestObserver before the adds, so the later roster error is
        // captured.
        val errors = buddies.xmppRosterErrorEventObservable.test()

        // A bare name without a domain is rejected as invalid.
        assertEquals(AddNewXmppBuddyResult.INVALID_ADDRESS, buddies.addXmppBuddy("bob", "Bob", "Young"))
        // The address is added in mixed case. The lowercase retry below still reports
        // ALREADY_EXISTS, so the duplicate check ignores case.
        assertEquals(AddNewXmppBuddyResult.SUCCESS, buddies.addXmppBuddy("Bob@example.com", "Bob", "Young"))
        // nobody is not a provisioned user. The add still returns SUCCESS at once, and the
        // server's refusal arrives later on the error stream.
        assertEquals(AddNewXmppBuddyResult.SUCCESS, buddies.addXmppBuddy("nobody@example.com", "No", "Body"))
        settle()

        assertEquals(AddNewXmppBuddyResult.ALREADY_EXISTS, buddies.addXmppBuddy("bob@example.com", "Bob", "Young"))
        // Looked up under account nickname "Ann", the buddy's display name is built from the given
        // first and last names.
        assertEquals("Bob Young", buddies.getBuddy("bob@example.com", "Ann").displayName)
        // assertValue requires exactly one emission: the error condition followed by the address.
        errors.assertValue("item-not-found: nobody@example.com")
    }
}
