/*
 * Checks that MainActivity shows the fingerprint screen at start only after biometric
 * authentication is enabled in settings. The screen stays after a failed reading, showing a
 * not-recognised message, and goes away after a recognised one. Robolectric's fingerprint manager
 * shadow plays the sensor, and the main looper is idled after each reading so the result reaches
 * the screen.
 */
package com.lanvino.voip.ui.login.authentication

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.widget.TextView
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class FingerprintAuthenticationScreenTest {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun shownAtStartUntilAFingerprintIsRecognised() {
        // Before the setting is turned on, a start shows no status view.
        assertNull(start().findViewById(R.id.fingerprint_authentication_status))

        // The test starts the activity again after changing the setting, and only this second
        // start shows the screen.
        Controllers.get().settings.set(ESetting.EnableBiometricAuthentication, true)
        val activity = start()
        val status = activity.findViewById<TextView>(R.id.fingerprint_authentication_status)!!
        val sensor = Shadow.extract<ShadowFingerprintManager>(activity.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager)

        sensor.authenticationFails()
        // The shadow's results arrive through the main looper, so it is idled before the status
        // text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.tFingerprintAuthenticationFingerprintNotRecognized), status.text.toString())

        sensor.authenticationSucceeds()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.findViewById(R.id.fingerprint_authentication_status))
    }
}
