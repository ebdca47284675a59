/*
 * Checks the settings store: values of each kind survive into a new Settings instance, and
 * observers hear only the keys they watch and only real changes.
 */
package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val settings = BriaGraph.settings

    @Test
    fun valuesPersistAcrossInstances() {
        assertNull(settings.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo::class.java))
        settings.set(ESetting.ImPresence, false)
        settings.set(ESetting.ContactSortOrder, 1)
        settings.set(ESetting.BroadWorksXsiServer, "xsi.example.com")
        settings.set(ESetting.ProvisioningStoredProfiles, listOf(ProfileInfo().apply { username = "ann" }))
        // Draining the main looper lets any write posted there finish before a second instance
        // reads the stored values.
        ShadowLooper.idleMainLooper()

        // A fresh instance shows the values come from storage, including the list of ProfileInfo
        // objects.
        val again = Settings(BriaGraph.application)
        assertFalse(again.getBool(ESetting.ImPresence))
        assertEquals(1, again.getInt(ESetting.ContactSortOrder))
        assertEquals("xsi.example.com", again.getStr(ESetting.BroadWorksXsiServer))
        assertEquals("ann", again.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo::class.java)!![0].username)
    }

    @Test
    fun observersHearOnlyTheirKeysAndRealChanges() {
        val heard = mutableListOf<Set<ESetting>>()
        val observer = object : ISettingsObserver {
            override fun onSettingsChanged(changed: Set<ESetting>) {
                heard.add(changed)
            }
            override fun onOwnerChanged() {}
        }
        // The observer watches only Sms; the local val keeps it reachable while it is attached by
        // weak reference.
        settings.attachWeakObserver(observer, setOf(ESetting.Sms))
        settings.set(ESetting.ImPresence, false)
        settings.set(ESetting.Sms, false) // the default: no change
        settings.set(ESetting.Sms, true)
        settings.detachObserver(observer)
        settings.set(ESetting.Sms, false)
        // Trace: ImPresence is not watched, Sms=false is no change, Sms=true is heard, and the
        // last set comes after detaching, so there is one event.
        assertEquals(listOf(setOf(ESetting.Sms)), heard)
    }
}
