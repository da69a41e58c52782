/*
 * Drives MainActivity under Robolectric with a licence stored by grantLicence. It covers the
 * status text built from Prefs, saving the settings form, the settings-page buttons, the
 * device-admin request, and starting and stopping GuardService. Each test writes Prefs before
 * building the activity, so that setup reads them. It then clicks views and answers the latest
 * dialog, because save, admin and stop all wait on a parent PIN prompt. The PIN 1234 is accepted
 * here without being set first, and the threshold reads 10 after failed saves.
 */
package com.eldevan.guardmobile

import android.Manifest
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Process
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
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
import org.robolectric.shadows.ShadowToast

/** Jobs 4 to 9: the home screen behind the licence. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The licence must be stored before the activity is built. Without it, setup hands off to
     * ActivateActivity instead of showing the home screen.
     */
    private fun home(): MainActivity {
        grantLicence()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun statusShowsStoredSettingsElapsedTimeAndMatches() {
        // 125,000 ms is 125 s, which the status shows as 2 minutes 5 seconds.
        Prefs.setElapsedMillis(app, 125_000)
        Prefs.setThresholdMinutes(app, 30)
        Prefs.setSelectedSelection(app, "g1s1")
        Prefs.setSubjectEnabled(app, Subjects.ENGLISH, false)
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Setting usage-stats access to ignored makes the permission button read grant_permission
        // and the first status line report no access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val main = home()
        assertEquals(main.getString(R.string.grant_permission), main.text(R.id.permissionBtn))
        val status = main.text(R.id.statusText).lines()
        assertEquals(
            listOf(
                "使用情况访问：未授权", "悬浮窗：未授权", "无障碍：未开启",
                "授权：已激活（绑定 2/5 台）｜守护已停止", "当前状态：未识别到使用应用",
                "已累计玩手机 2 分 5 秒｜间隔 30 分钟", "一年级上册·语文、数学｜匹配题目 3 道｜未锁定",
            ),
            status,
        )
    }

    @Test
    fun rightPinSavesTheForm() {
        val main = home()
        // Several form inputs are checked at once. The entry "0" is stored as 10, the PIN " 8888 "
        // is trimmed to 8888, and spinner position 3 maps to code g1s2.
        main.findViewById<EditText>(R.id.minutesInput).setText("0")
        main.findViewById<EditText>(R.id.pinInput).setText(" 8888 ")
        main.findViewById<Spinner>(R.id.gradeSpinner).setSelection(3)
        main.findViewById<CheckBox>(R.id.cbEnglish).isChecked = false
        main.findViewById<CheckBox>(R.id.cbMonitorAll).isChecked = false
        main.click(R.id.saveSettingsBtn)
        // The dialog is answered with the stored PIN 1234. The new PIN 8888 applies only after
        // this save.
        answerDialog("1234")
        assertEquals(10, Prefs.thresholdMinutes(app))
        assertEquals("8888", Prefs.parentPin(app))
        assertEquals("g1s2", Prefs.selectedSelection(app))
        assertEquals(setOf(Subjects.CHINESE, Subjects.MATH), Prefs.enabledSubjects(app))
        assertFalse(Prefs.monitorAllApps(app))
        assertTrue(main.text(R.id.statusText).contains("一年级下册"))
    }

    @Test
    fun wrongPinEmptyPinAndNoSubjectSaveNothing() {
        val main = home()
        main.findViewById<EditText>(R.id.minutesInput).setText("45")
        main.click(R.id.saveSettingsBtn)
        // A wrong PIN shows a toast and stores nothing, so the 45 typed above never reaches Prefs.
        answerDialog("0000")
        assertEquals("密码不正确", ShadowToast.getTextOfLatestToast())

        listOf(Subjects.CHINESE to R.id.cbChinese, Subjects.MATH to R.id.cbMath, Subjects.ENGLISH to R.id.cbEnglish)
            .forEach { main.findViewById<CheckBox>(it.second).isChecked = false }
        // With no subject ticked, the save is refused even though the PIN is right.
        main.click(R.id.saveSettingsBtn)
        answerDialog("1234")
        assertEquals("请至少勾选一门学科", ShadowToast.getTextOfLatestToast())

        // With the stored PIN cleared and an empty answer, this save is also refused, with its own
        // message.
        Prefs.setParentPin(app, "")
        main.findViewById<CheckBox>(R.id.cbMath).isChecked = true
        main.click(R.id.saveSettingsBtn)
        answerDialog("")
        assertEquals("家长密码不能为空", ShadowToast.getTextOfLatestToast())
        // After all three refusals, Prefs still hold the threshold of 10 and every subject.
        assertEquals(10, Prefs.thresholdMinutes(app))
        assertEquals(Subjects.ALL.toSet(), Prefs.enabledSubjects(app))
    }

    @Test
    fun permissionButtonsOpenTheirSettingsPages() {
        val main = home()
        val expected = mapOf(
            R.id.permissionBtn to Settings.ACTION_USAGE_ACCESS_SETTINGS,
            R.id.overlayBtn to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            R.id.accessibilityBtn to Settings.ACTION_ACCESSIBILITY_SETTINGS,
        )
        // Each click queues one started activity. nextStartedActivity takes them in order, so
        // every click is checked against its own intent.
        expected.forEach { (id, action) ->
            main.click(id)
            assertEquals(action, shadowOf(main).nextStartedActivity.action)
        }
    }

    @Test
    fun adminButtonAsksForTheAdminBehindThePin() {
        val main = home()
        assertEquals(main.getString(R.string.admin_off), main.text(R.id.adminBtn))
        // The admin request goes through the PIN dialog. Only after the PIN is answered does the
        // ACTION_ADD_DEVICE_ADMIN intent start, carrying the admin component and explanation.
        main.click(R.id.adminBtn)
        answerDialog("1234")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.action)
        assertEquals(GuardDeviceAdminReceiver.adminComponent(app),
            intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, android.content.ComponentName::class.java))
        assertEquals(main.getString(R.string.admin_explanation), intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))

        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setActiveAdmin(GuardDeviceAdminReceiver.adminComponent(app))
        // A second activity is built after the component is marked active, so that its button
        // label is read with the admin on.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(main.getString(R.string.admin_on), again.text(R.id.adminBtn))
    }

    @Test
    fun startGuardNeedsTheLicenceThenStartsTheServiceWithItsNotification() {
        val locked = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setup without a licence has already started ActivateActivity. This call drains that
        // intent, so the next check sees only the intent from the click.
        shadowOf(locked).nextStartedActivity
        locked.findViewById<Button>(R.id.startServiceBtn).performClick()
        assertEquals(ActivateActivity::class.java.name, shadowOf(locked).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedService)

        val main = home()
        main.click(R.id.startServiceBtn)
        // Starting the guard asks for POST_NOTIFICATIONS, marks guardWanted and starts
        // GuardService.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(Prefs.guardWanted(app))
        val started = shadowOf(app).nextStartedService
        assertEquals(GuardService::class.java.name, started.component!!.className)
        // Running create and startCommand on the recorded intent lets the service post its
        // foreground notification and set guardRunning.
        val service = Robolectric.buildService(GuardService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(Prefs.guardRunning(app))
    }

    @Test
    fun stopGuardBehindThePinEndsTheService() {
        val main = home()
        // guardWanted is set first so the test can see the stop clear it.
        Prefs.setGuardWanted(app, true)
        main.click(R.id.stopServiceBtn)
        answerDialog("1234")
        assertFalse(Prefs.guardWanted(app))
        // The stop is sent as a service start carrying ACTION_STOP. Handling it makes the service
        // stop itself and stop OverlayLockService.
        val stop = shadowOf(app).nextStartedService
        assertEquals(GuardService.ACTION_STOP, stop.action)
        val service = Robolectric.buildService(GuardService::class.java, stop).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(OverlayLockService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
