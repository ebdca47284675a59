/*
 * Checks when PermissionHandler records a permission as never-ask, using the shadow package
 * manager to choose whether a rationale should be shown.
 */
package com.lanvino.common.permission

import android.Manifest
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionHandlerTest {

    @Test
    fun neverAskHoldsOnlyOnceADenialGoesUnexplainedAndClearsWhenGranted() {
        // The settings of the real main activity are the ones each call below records into.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val settings = Settings.get(activity)
        val permission = Manifest.permission.READ_CONTACTS
        val packageManager = shadowOf(activity.packageManager)

        packageManager.setShouldShowRequestPermissionRationale(permission, true)
        // A denial while a rationale is still shown does not count as never-ask.
        PermissionHandler.savePermissionSetting(activity, permission, false, settings)
        assertFalse(PermissionHandler.isPermissionNeverAskChecked(activity, permission))

        packageManager.setShouldShowRequestPermissionRationale(permission, false)
        // With no rationale, a grant leaves never-ask unset; only the denial after it sets it.
        PermissionHandler.savePermissionSetting(activity, permission, true, settings)
        assertFalse(PermissionHandler.isPermissionNeverAskChecked(activity, permission))
        PermissionHandler.savePermissionSetting(activity, permission, false, settings)
        assertTrue(PermissionHandler.isPermissionNeverAskChecked(activity, permission))

        shadowOf(activity.application).grantPermissions(permission)
        // Once the permission is actually granted, setPermissionSetting clears the recorded
        // never-ask state.
        PermissionHandler.setPermissionSetting(activity, permission, settings)
        assertFalse(PermissionHandler.isPermissionNeverAskChecked(activity, permission))
    }
}
