/*
 * Runs GuardService, BootReceiver and GuardAccessibilityService on Robolectric's paused main
 * looper. The foreground app is reported through real accessibility events or through shadow usage
 * events. Time moves only when passTime advances the looper, and results are read from Prefs and
 * from the shadow application's queues of started services and activities. The accessibility
 * service keeps the current package in shared static fields, so every test ends by unbinding it.
 */
package com.eldevan.guardmobile

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 10 and 18 to 20: the guard's tick, boot start, swipe-away restart, accessibility. */
@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {

    private val accessibility by lazy {
        Robolectric.buildService(GuardAccessibilityService::class.java).create().get()
    }

    /**
     * A null package clears GuardAccessibilityService.currentPkg, as the last test shows.
     */
    private fun foreground(pkg: String?) =
        accessibility.onAccessibilityEvent(AccessibilityEvent().apply { packageName = pkg })

    /**
     * Moves the main looper's clock forward and runs every task posted for that span, so the
     * guard's timed work runs as if that many seconds had passed.
     */
    private fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun startGuard(): GuardService {
        grantLicence()
        val service = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1).get()
        idleMain()
        return service
    }

    /**
     * nextStartedService removes each intent it returns, so one call empties the queue.
     * swipedAwayGuardRestartsWhileWanted calls it once only to drop the starts made by startGuard.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    @After
    fun forgetForegroundApp() { accessibility.onUnbind(null) }

    /**
     * A threshold of 1 minute is 60_000 ms. 55_000 plus 6 s of a counted app gives 61_000, which
     * is past it, so the lock comes up: audio focus is taken, the overlay service starts and
     * LockActivity opens.
     */
    @Test
    fun aCountedAppPastTheThresholdLocksAndRaisesTheLock() {
        Prefs.setThresholdMinutes(app, 1)
        Prefs.setElapsedMillis(app, 55_000)
        foreground("com.example.game")
        startGuard()
        passTime(6)
        assertTrue(Prefs.isLocked(app))
        assertEquals(61_000L, Prefs.elapsedMillis(app))
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertNotNull(shadowOf(audio).lastAudioFocusRequest)
        assertTrue(OverlayLockService::class.java.name in startedServices())
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * Worked figures: 30 s of tv.danmaku.bili add 30_000, and 5 min with the screen not
     * interactive add nothing. With the screen back on, 3 s more of the same app still add
     * nothing. 5 min in com.example.notes, which is not counted with monitor-all off, add nothing.
     * Then 6 s of tv.danmaku.bili add 3_000, ending at 33_000.
     */
    @Test
    fun screenOffAndUncountedAppsInBetweenAddNothing() {
        Prefs.setMonitorAllApps(app, false)
        foreground("tv.danmaku.bili")
        startGuard()
        passTime(30)
        assertEquals(30_000L, Prefs.elapsedMillis(app))
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        power.setIsInteractive(false)
        passTime(5 * 60)
        assertEquals(30_000L, Prefs.elapsedMillis(app))
        power.setIsInteractive(true)
        foreground("tv.danmaku.bili")
        passTime(3)
        assertEquals(30_000L, Prefs.elapsedMillis(app))
        foreground("com.example.notes")
        passTime(5 * 60)
        foreground("tv.danmaku.bili")
        passTime(6)
        assertEquals(33_000L, Prefs.elapsedMillis(app))
    }

    /**
     * An app already in front when the guard starts counts in full. After a switch from an
     * uncounted app, though, 30 s add only 27_000, because the first 3 s after the switch are not
     * counted.
     */
    @Test
    fun withoutMonitorAllOnlyEntertainmentAppsCount() {
        Prefs.setMonitorAllApps(app, false)
        foreground("com.example.notes")
        startGuard()
        passTime(30)
        assertEquals(0L, Prefs.elapsedMillis(app))
        foreground("tv.danmaku.bili")
        passTime(30)
        assertEquals(27_000L, Prefs.elapsedMillis(app))
    }

    @Test
    fun theLastSeenAppIsRememberedForTwoMinutes() {
        foreground("com.example.game")
        startGuard()
        // The accessibility answer is trusted for 60 s, then the tick remembers it for 120 s more.
        passTime(171)
        assertEquals(171_000L, Prefs.elapsedMillis(app))
        // Counting has stopped within this minute: only 6 more seconds are added, so the total
        // ends at 177_000 rather than 231_000.
        passTime(60)
        assertEquals(177_000L, Prefs.elapsedMillis(app))
    }

    /**
     * Only usage events are set here. A foreground event 5 s ago names the app, and a background
     * event for it 1 s ago, being later, makes the answer null.
     */
    @Test
    fun usageEventsNameTheAppOnlyWhileItsForegroundCameLast() {
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        val now = System.currentTimeMillis()
        usage.addEvent("com.example.game", now - 5_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        assertEquals("com.example.game", AppUsageTracker.foregroundPackage(app))
        assertEquals("使用事件", AppUsageTracker.lastSource)
        usage.addEvent("com.example.game", now - 1_000, UsageEvents.Event.MOVE_TO_BACKGROUND)
        assertNull(AppUsageTracker.foregroundPackage(app))
    }

    @Test
    fun bootActionsStartTheGuardAndOthersDoNot() {
        val receiver = BootReceiver()
        listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")
            .forEach { receiver.onReceive(app, Intent(it)) }
        // Each of the three boot actions starts GuardService once. startedServices leaves the
        // queue empty, so the null after SCREEN_ON means that action started nothing.
        assertEquals(List(3) { GuardService::class.java.name }, startedServices())
        receiver.onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun swipedAwayGuardRestartsWhileWanted() {
        val service = startGuard()
        startedServices()
        // This test has not set guardWanted yet, so removing the task restarts nothing within 3 s.
        service.onTaskRemoved(null)
        passTime(3)
        assertTrue(startedServices().isEmpty())
        Prefs.setGuardWanted(app, true)
        service.onTaskRemoved(null)
        passTime(3)
        // With guardWanted true, three GuardService starts are queued within 3 s of the removal.
        assertEquals(List(3) { GuardService::class.java.name }, startedServices())
    }

    @Test
    fun accessibilityEventsRecordTheAppAndUnbindForgetsIt() {
        foreground("com.example.game")
        assertEquals("com.example.game", GuardAccessibilityService.currentPkg)
        assertEquals("com.example.game", AppUsageTracker.foregroundPackage(app))
        foreground(null)
        assertNull(GuardAccessibilityService.currentPkg)
        foreground("com.example.game")
        accessibility.onUnbind(null)
        assertNull(GuardAccessibilityService.currentPkg)
        assertEquals(0L, GuardAccessibilityService.currentPkgAt)

        assertFalse(GuardAccessibilityService.isEnabled(app))
        val flat = android.content.ComponentName(app, GuardAccessibilityService::class.java).flattenToString()
        // The setting is a colon-separated list. The service is placed second, after another
        // entry, so isEnabled has to look past the first item.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a/.B:$flat")
        assertTrue(GuardAccessibilityService.isEnabled(app))
    }
}
