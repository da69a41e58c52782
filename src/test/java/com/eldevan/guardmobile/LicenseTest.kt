/*
 * Covers licence activation and the periodic recheck through ActivateActivity and GuardService.
 * The tests that need the server run inside withStandIn, whose server refuses both the key KEY-42
 * and the recheck. The empty-key and other-machine tests run without it.
 */
package com.eldevan.guardmobile

import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Jobs 2 and 3, against the licence server stand-in from stubs/. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {

    @Test
    fun activationIsRefusedByTheStandInAndTheHintSaysWhy() = withStandIn {
        val screen = Robolectric.buildActivity(ActivateActivity::class.java).setup().get()
        // activate trims the key, so the spaces around it are not sent. The reason the server
        // sends back names the key.
        screen.findViewById<EditText>(R.id.keyInput).setText(" KEY-42 ")
        screen.click(R.id.activateBtn)
        val hint = screen.findViewById<TextView>(R.id.activateHint)
        // The answer comes back from a background thread through a post to the main looper, so the
        // test waits for it instead of idling once.
        awaitMain { hint.text.contains("KEY-42") }
        assertTrue(hint.text.toString(), hint.text.startsWith("授权码无效"))
        assertFalse(LicenseManager.isUsable(app))
        assertEquals("REJECTED", Prefs.licenseStatus(app))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun emptyKeyIsRefusedBeforeAnyRequest() {
        val screen = Robolectric.buildActivity(ActivateActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.keyInput).setText("  ")
        screen.click(R.id.activateBtn)
        assertEquals("请输入授权码", screen.findViewById<TextView>(R.id.activateHint).text.toString())
        // A blank key is refused before the thread starts, so store never runs: lastVerifyAt stays
        // 0 and the status stays UNACTIVATED.
        assertEquals(0L, Prefs.lastVerifyAt(app))
        assertEquals("UNACTIVATED", Prefs.licenseStatus(app))
    }

    @Test
    fun aRefusedRecheckEndsTheLicenceAndTheGuard() = withStandIn {
        grantLicence()
        assertTrue(LicenseManager.isUsable(app))
        val service = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1).get()
        // The guard asks again once four hours have passed since its last check.
        ShadowSystemClock.advanceBy(5, TimeUnit.HOURS)
        awaitMain { shadowOf(service).isStoppedBySelf }
        // The refusal blanks the stored token, which on its own makes isUsable false. The guard
        // then stops OverlayLockService as well as itself.
        assertFalse(LicenseManager.isUsable(app))
        assertFalse(Prefs.lastVerifyOk(app))
        assertEquals(OverlayLockService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun aLicenceBoundToAnotherMachineIsNotUsable() {
        grantLicence()
        // isUsable compares the stored machine id with DeviceFingerprint.machineId, so a different
        // stored id fails the check even with an active status and a token.
        Prefs.setMachineId(app, "another-device")
        assertFalse(LicenseManager.isUsable(app))
        Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1)
        assertFalse(Prefs.guardRunning(app))
    }
}
