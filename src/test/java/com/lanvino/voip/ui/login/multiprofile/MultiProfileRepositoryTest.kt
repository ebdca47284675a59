/*
 * Checks that each provisioning login stores a profile in settings, which MultiProfileRepository
 * then reads back by username and deletes. Logging in as alice twice still leaves one alice entry,
 * listed first.
 */
package com.lanvino.voip.ui.login.multiprofile

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.provisioning.ProvisioningCtrl
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.LanvinoApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiProfileRepositoryTest {

    @Test
    fun loginStoresTheProfileThatIsReadBackAndDeleted() {
        // The provisioning controller is reached through the application object and cast to
        // ProvisioningCtrl to get login.
        val provisioning = (BriaGraph.application as LanvinoApplication).controller.provisioningCtrl as ProvisioningCtrl
        provisioning.login("alice", "one")
        provisioning.login("bob", "two")
        provisioning.login("alice", "three")
        // The third login leaves the provisioning state LoggedIn.
        assertEquals(EProvisioningState.LoggedIn, Controllers.get().provisioning.loginState)

        val profiles = MultiProfileRepository(Controllers.get().settings)
        assertEquals(listOf("alice", "bob"), profiles.all.map { it.username })
        assertEquals("bob", profiles.getProfileByUsername("bob").username)

        profiles.deleteProfile("alice")
        // After deletion, a lookup by that name gives null instead of throwing.
        assertNull(profiles.getProfileByUsername("alice"))
        assertEquals(listOf("bob"), profiles.all.map { it.username })
    }
}
