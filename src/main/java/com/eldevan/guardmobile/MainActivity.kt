/*
 * The home screen of a parental guard app. It loads stored settings into the form on every resume,
 * shows permission, license and usage status, and starts or stops the guard service. Saving
 * settings, opening the question bank, enabling device admin and stopping the guard all pass
 * through a parent PIN dialog first. Starting the guard only needs a usable license. Settings flow
 * one way: only saveSettings writes the widgets into Prefs, and refreshStatus reads status back
 * from Prefs rather than from the widgets.
 */
package com.eldevan.guardmobile

import android.Manifest
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 首页：设置录入、授权与权限状态、启停守护服务。
 */
class MainActivity : AppCompatActivity() {

    /**
     * These views are bound in onCreate. If binding throws there, the next onResume hits an
     * uninitialized lateinit, and that onResume's own catch records the error.
     */
    private lateinit var minutesInput: EditText
    private lateinit var pinInput: EditText
    private lateinit var statusText: TextView
    private lateinit var gradeSpinner: Spinner
    private lateinit var cbChinese: CheckBox
    private lateinit var cbMath: CheckBox
    private lateinit var cbEnglish: CheckBox
    private lateinit var cbMonitorAll: CheckBox
    private lateinit var permissionBtn: Button
    private lateinit var overlayBtn: Button
    private lateinit var accessibilityBtn: Button
    private lateinit var adminBtn: Button

    /**
     * A getter, so Selections.labels is read on each access. Its order defines spinner positions,
     * which Selections.positionOf and codeAt translate to and from stored codes.
     */
    private val gradeLabels: List<String> get() = Selections.labels

    @android.annotation.SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Diagnostics.mark(this, "Main.onCreate")
        // All setup is wrapped so that a layout or binding failure goes to CrashLog instead of
        // closing the app. The screen may then show with some listeners never attached.
        try {
            setContentView(R.layout.activity_main)
            minutesInput = findViewById(R.id.minutesInput)
            pinInput = findViewById(R.id.pinInput)
            statusText = findViewById(R.id.statusText)
            gradeSpinner = findViewById(R.id.gradeSpinner)
            cbChinese = findViewById(R.id.cbChinese)
            cbMath = findViewById(R.id.cbMath)
            cbEnglish = findViewById(R.id.cbEnglish)
            cbMonitorAll = findViewById(R.id.cbMonitorAll)
            permissionBtn = findViewById(R.id.permissionBtn)
            overlayBtn = findViewById(R.id.overlayBtn)
            accessibilityBtn = findViewById(R.id.accessibilityBtn)
            adminBtn = findViewById(R.id.adminBtn)

            gradeSpinner.adapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_item, gradeLabels
            ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

            // The usage, overlay and accessibility buttons open system settings without a PIN.
            // Their labels are updated on the next resume by refreshStatus.
            permissionBtn.setOnClickListener {
                startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            }
            overlayBtn.setOnClickListener {
                // The package URI opens the overlay permission page for this app rather than the
                // list of all apps.
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                )
            }
            accessibilityBtn.setOnClickListener {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            adminBtn.setOnClickListener { requirePinThen { enableAdmin() } }
            findViewById<Button>(R.id.saveSettingsBtn).setOnClickListener { requirePinThen { saveSettings() } }
            findViewById<Button>(R.id.bankEntryBtn).setOnClickListener {
                requirePinThen { startActivity(Intent(this, QuestionBankActivity::class.java)) }
            }
            // Starting needs no PIN, only a license, while stopping is PIN-gated.
            findViewById<Button>(R.id.startServiceBtn).setOnClickListener { startGuard() }
            findViewById<Button>(R.id.stopServiceBtn).setOnClickListener { requirePinThen { stopGuard() } }
        } catch (e: Exception) {
            CrashLog.record(this, e)
        }
    }

    override fun onResume() {
        super.onResume()
        Diagnostics.mark(this, "Main.onResume")
        try {
            // An unusable license sends the user to activation and skips loading the form. Coming
            // back here runs onResume again, so the check repeats.
            if (!LicenseManager.isUsable(this)) {
                startActivity(Intent(this, ActivateActivity::class.java))
                return
            }
            // Runs only after isUsable passed; its return value is not used here.
            LicenseManager.verify(this) // 复核授权
            // Uses the persistent flag set by launchGuardService and cleared by stopGuard to
            // relaunch the service when it was wanted but is not running.
            if (Prefs.guardWanted(this) && !isGuardServiceRunning()) ensureGuardStarted()
            minutesInput.setText(Prefs.thresholdMinutes(this).toString())
            // The PIN field is cleared on every resume; saveSettings treats a blank field as "keep
            // the stored PIN".
            pinInput.setText("")
            gradeSpinner.setSelection(Selections.positionOf(Prefs.selectedSelection(this)))
            // These Subjects names are the keys selectedSubjects saves under, so loading and
            // saving address the same prefs.
            cbChinese.isChecked = Prefs.subjectEnabled(this, Subjects.CHINESE)
            cbMath.isChecked = Prefs.subjectEnabled(this, Subjects.MATH)
            cbEnglish.isChecked = Prefs.subjectEnabled(this, Subjects.ENGLISH)
            cbMonitorAll.isChecked = Prefs.monitorAllApps(this)
            refreshStatus()
        } catch (e: Exception) {
            CrashLog.record(this, e) // 首页 onResume 抛错也不闪退
        }
    }

    /**
     * These lifecycle hooks only write markers to Diagnostics before delegating to super.
     */
    override fun onPause() { Diagnostics.mark(this, "Main.onPause"); super.onPause() }
    override fun onStop() { Diagnostics.mark(this, "Main.onStop"); super.onStop() }
    override fun onDestroy() { Diagnostics.mark(this, "Main.onDestroy"); super.onDestroy() }
    override fun onUserLeaveHint() {
        Diagnostics.mark(this, "Main.onUserLeaveHint（按 Home / 切任务）")
        super.onUserLeaveHint()
    }
    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        Diagnostics.mark(this, "Main.onTrimMemory level=$level")
        super.onTrimMemory(level)
    }
    @Suppress("DEPRECATION")
    override fun onLowMemory() { Diagnostics.mark(this, "Main.onLowMemory"); super.onLowMemory() }

    private fun selectedSubjects(): Map<String, Boolean> = mapOf(
        Subjects.CHINESE to cbChinese.isChecked,
        Subjects.MATH to cbMath.isChecked,
        Subjects.ENGLISH to cbEnglish.isChecked,
    )

    /**
     * Shared guard for PIN-gated edits: returns false after a toast and a jump to activation.
     */
    private fun licenseReady(): Boolean {
        if (LicenseManager.isUsable(this)) return true
        Toast.makeText(this, "授权失效，请先激活后再修改", Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, ActivateActivity::class.java))
        return false
    }

    private fun saveSettings() {
        if (!licenseReady()) return
        // Any input that is not an integer of at least 1 falls back to 10. For example, "abc", ""
        // and "0" all give 10, while " 25 " gives 25. No upper bound is applied.
        val minutes = minutesInput.text.toString().trim().toIntOrNull()?.takeIf { it >= 1 } ?: 10
        // A blank field keeps the stored PIN. If none is stored either, pin stays empty and the
        // next line aborts the save.
        val pin = pinInput.text.toString().trim().ifEmpty { Prefs.parentPin(this) }
        if (pin.isEmpty()) { Toast.makeText(this, "家长密码不能为空", Toast.LENGTH_SHORT).show(); return }
        val subjects = selectedSubjects()
        // All validation happens before the first write, so a rejected save leaves every pref
        // unchanged.
        if (subjects.values.none { it }) {
            Toast.makeText(this, "请至少勾选一门学科", Toast.LENGTH_SHORT).show(); return
        }
        // The spinner position is converted to a stored code; see gradeLabels.
        val code = Selections.codeAt(gradeSpinner.selectedItemPosition)
        Prefs.setThresholdMinutes(this, minutes)
        Prefs.setParentPin(this, pin)
        Prefs.setSelectedSelection(this, code)
        subjects.forEach { (subject, on) -> Prefs.setSubjectEnabled(this, subject, on) }
        Prefs.setMonitorAllApps(this, cbMonitorAll.isChecked)
        Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
        refreshStatus()
    }

    private fun startGuard() {
        if (!LicenseManager.isUsable(this)) {
            startActivity(Intent(this, ActivateActivity::class.java))
            Toast.makeText(this, "授权未生效，请先激活", Toast.LENGTH_SHORT).show()
            return
        }
        ensureGuardStarted()
    }

    /** 先申请通知权限（不等待结果），再启动守护服务。 */
    private fun ensureGuardStarted() {
        // The permission result is ignored, so the service starts even while the request dialog is
        // pending. If the user then grants, onRequestPermissionsResult calls launchGuardService
        // again, which repeats the flag write, the start and the toast.
        ensureNotifyPermission()
        launchGuardService()
    }

    private fun launchGuardService() {
        // The flag is written before starting, so onResume can relaunch the service later if it is
        // not running.
        Prefs.setGuardWanted(this, true)
        // ContextCompat uses startForegroundService on API 26 and above and plain startService
        // below.
        ContextCompat.startForegroundService(this, Intent(this, GuardService::class.java))
        Toast.makeText(this, "守护服务已启动", Toast.LENGTH_SHORT).show()
    }

    /** 打开系统页申请「设备管理员」权限。 */
    private fun enableAdmin() {
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            // Names this app's receiver as the component the system page asks to activate.
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, GuardDeviceAdminReceiver.adminComponent(this@MainActivity))
            putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_explanation))
        }
        // runCatching swallows a failure to launch, such as a missing system activity, so the
        // click simply does nothing.
        runCatching { startActivity(intent) } // 打不开时忽略，不闪退
    }

    private fun stopGuard() {
        // The flag is cleared first so that a later onResume does not restart the service.
        Prefs.setGuardWanted(this, false) // 先关自启动意图
        // Stopping is requested through a command intent with the STOP action rather than
        // stopService.
        startService(Intent(this, GuardService::class.java).apply { action = GuardService.ACTION_STOP })
        Toast.makeText(this, "守护服务已停止", Toast.LENGTH_SHORT).show()
    }

    /** Android 13+ 未授予通知权限时发起申请并返回 false；否则返回 true。 */
    private fun ensureNotifyPermission(): Boolean {
        // Below Android 13 there is no runtime notification permission, so the method returns true
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFY_REQ
            )
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, matching the single permission requested. A denial, or
        // an empty result array from a cancelled request, leaves the already-started service as
        // is.
        if (requestCode == NOTIFY_REQ && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            launchGuardService() // 用户授予后顺势完成点击意图
        }
    }

    /**
     * getRunningServices is deprecated since API 26 but still reports the caller's own services.
     * The match is by GuardService's class name.
     */
    private fun isGuardServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == GuardService::class.java.name }
    }

    private fun refreshStatus() {
        // Worked example: elapsed 125_000 ms gives minutes 2 and seconds 5, because 125_000 %
        // 60_000 is 5_000, which divided by 1000 is 5.
        val elapsed = Prefs.elapsedMillis(this)
        val minutes = elapsed / 60_000
        val seconds = elapsed % 60_000 / 1000
        val threshold = Prefs.thresholdMinutes(this)
        val locked = Prefs.isLocked(this)
        val code = Prefs.selectedSelection(this)
        val subjects = Prefs.enabledSubjects(this)
        // Counts bank questions matching the stored code and the currently enabled subjects, shown
        // below as the match count.
        val matched = QuestionBank.countBy(this, code, subjects)
        val gradeLabel = Selections.labelOf(code)
        val subjectLabel = subjects.joinToString("、")

        val hasPermission = AppUsageTracker.hasUsagePermission(this)
        permissionBtn.text = if (hasPermission) getString(R.string.permission_ok) else getString(R.string.grant_permission)
        val canOverlay = Settings.canDrawOverlays(this)
        overlayBtn.text = if (canOverlay) getString(R.string.overlay_ok) else getString(R.string.grant_overlay)
        // 无障碍状态三态：关闭 / 已开但未连通 / 正常
        val axOn = GuardAccessibilityService.isEnabled(this)
        // The status line tells apart a service that is enabled but not yet connected, which the
        // button text below does not.
        val axLabel = when {
            !axOn -> getString(R.string.accessibility_off)
            GuardAccessibilityService.connected -> getString(R.string.accessibility_ok)
            else -> getString(R.string.accessibility_not_linked)
        }
        // The button shows the "ok" label whenever the service is enabled, even if not yet
        // connected.
        accessibilityBtn.text = if (axOn) getString(R.string.accessibility_ok)
            else getString(R.string.grant_accessibility)
        adminBtn.text = if (GuardDeviceAdminReceiver.isActive(this)) getString(R.string.admin_on)
            else getString(R.string.admin_off)

        val fgPackage = AppUsageTracker.foregroundPackage(this)
        // Whether the foreground app counts toward usage depends on the monitor-all setting.
        val counted = AppUsageTracker.isCounted(this, fgPackage, Prefs.monitorAllApps(this))
        val fgState = when {
            fgPackage.isNullOrBlank() -> "未识别到使用应用"
            counted -> "使用中（计入）"
            else -> "使用中（未计入）"
        }
        val entitled = LicenseManager.isUsable(this)
        val licText = if (entitled)
            "已激活（绑定 ${Prefs.boundCount(this)}/5 台）"
        else "未激活/已失效"
        val guardRunning = isGuardServiceRunning()
        // 无授权：保存设置、题库入口、启动守护禁用
        findViewById<Button>(R.id.saveSettingsBtn).isEnabled = entitled
        findViewById<Button>(R.id.bankEntryBtn).isEnabled = entitled
        findViewById<Button>(R.id.startServiceBtn).isEnabled = entitled

        // The status text is rebuilt in full on each call, in a fixed line order: usage
        // permission, overlay, accessibility, license and service, foreground state, elapsed time
        // and interval, and grade, subjects, matches and lock state.
        statusText.text = buildString {
            append(if (hasPermission) getString(R.string.permission_ok) else getString(R.string.permission_off))
            append('\n').append(if (canOverlay) getString(R.string.overlay_ok) else getString(R.string.overlay_off))
            append('\n').append(axLabel)
            append("\n授权：").append(licText).append("｜").append(if (guardRunning) "守护运行中" else "守护已停止")
            append("\n当前状态：").append(fgState)
            append("\n已累计玩手机 ").append(minutes).append(" 分 ").append(seconds).append(" 秒｜间隔 ").append(threshold).append(" 分钟")
            append('\n').append(gradeLabel).append("·").append(subjectLabel)
            append("｜匹配题目 ").append(matched).append(" 道｜").append(if (locked) "当前待答题" else "未锁定")
        }
    }

    private companion object {
        /**
         * Links the request in ensureNotifyPermission to its callback in
         * onRequestPermissionsResult.
         */
        const val NOTIFY_REQ = 1001
    }
}

/** 敏感操作前先校验家长密码。 */
internal fun AppCompatActivity.requirePinThen(action: () -> Unit) {
    // A numeric password field. The text is compared untrimmed against Prefs.parentPin, and
    // action runs only on an exact match.
    val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
    AlertDialog.Builder(this)
        .setTitle(R.string.parent_pin_hint)
        .setView(input)
        .setPositiveButton(R.string.confirm) { _, _ ->
            if (input.text.toString() == Prefs.parentPin(this)) action()
            else Toast.makeText(this, "密码不正确", Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}
