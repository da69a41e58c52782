/*
 * Foreground service that every TICK_MILLIS decides whether the current foreground app counts,
 * adds the elapsed time to the total kept in Prefs, and once the total reaches the threshold sets
 * the locked flag and raises the lock overlay and LockActivity. The tick runnable runs on a
 * main-looper handler; onStartCommand posts it once, guarded by ticking, and onDestroy stops it by
 * clearing ticking and removing callbacks. License state gates every start and is re-verified
 * every LICENSE_VERIFY_MILLIS, and an unusable license stops the overlay and the service.
 * ACTION_STOP shuts everything down, while onTaskRemoved schedules restarts as long as guarding is
 * still wanted.
 */
package com.eldevan.guardmobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * 计时服务：每 3 秒心跳累计计入应用的前台时长，超过阈值后锁定并拉起锁屏覆盖层。
 * STOP intent 停止服务并关闭覆盖层。
 */
class GuardService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Prevents a repeated onStartCommand from posting a second tick loop; onDestroy sets it false
     * so a tick already dequeued returns without rescheduling.
     */
    private var ticking = false
    /** 上一次累计的 elapsedRealtime，用于算补多少 ms（仅前台、非熄屏时累计）。 */
    private var lastCountedRealtime = 0L
    /** 上轮 tick 时的"是否计入"状态，仅状态变化时写一条诊断（避免日志刷屏）。 */
    private var lastCountedState: Boolean? = null
    /** tick 总计数，诊断用。 */
    private var tickCount = 0L
    /** 最后看到的前台包与时刻；取不到前台包时在 PKG_MEMORY_MILLIS 内沿用。 */
    private var lastSeenPkg: String? = null
    private var lastSeenAt = 0L
    /** 定期诊断快照的上次时刻。 */
    private var lastSnapAt = 0L
    private val powerManager: PowerManager by lazy {
        getSystemService(Context.POWER_SERVICE) as PowerManager
    }
    /** 上次向控制台核验 license 的 elapsedRealtime。 */
    private var lastLicenseVerifyAt = 0L

    private val tick = object : Runnable {
        override fun run() {
            if (!ticking) return
            val now = SystemClock.elapsedRealtime()
            tickCount++

            if (now - lastLicenseVerifyAt > LICENSE_VERIFY_MILLIS) {
                // The timestamp is set before the asynchronous verify completes, so the following
                // ticks do not start another verification in the meantime; the callback re-checks
                // usability and shuts down if the license has become unusable.
                lastLicenseVerifyAt = now
                LicenseManager.verify(this@GuardService) {
                    if (!LicenseManager.isUsable(this@GuardService)) {
                        stopOverlay()
                        stopSelf()
                    }
                }
            }

            // 前台包：有使用情况权限时从 AppUsageTracker 取；
            // 取不到时沿用 PKG_MEMORY_MILLIS 内最后看到的包。
            val sysPkg = if (AppUsageTracker.hasUsagePermission(this@GuardService))
                AppUsageTracker.foregroundPackage(this@GuardService) else null
            if (sysPkg != null) {
                lastSeenPkg = sysPkg
                lastSeenAt = now
            }
            // Example: a package last seen at 100,000 ms is still used at 219,999 but not at
            // 220,000, after which pkg is null and nothing counts.
            val pkg = sysPkg ?: lastSeenPkg?.takeIf { now - lastSeenAt < PKG_MEMORY_MILLIS }
            // isScreenOn：非交互态返回 false。
            val screenOn = isScreenOn()
            // Counting needs an interactive screen, a known package, and isCounted to accept it
            // under the monitor-all-apps setting.
            val counted = screenOn && pkg != null &&
                AppUsageTracker.isCounted(this@GuardService, pkg, Prefs.monitorAllApps(this@GuardService))

            var added = 0L
            var elapsed = Prefs.elapsedMillis(this@GuardService)
            if (counted) {
                // 补 ms：优先按 elapsedRealtime 与上次计入的差；进程内尚无记录时按墙钟与
                // Prefs 中上次计入时刻的差。超出 0..MAX_SESSION_MILLIS 的差值补 0。
                val wallNow = System.currentTimeMillis()
                val lastWall = Prefs.lastCountedWall(this@GuardService)
                // Example: counted ticks at 30,000 and 33,000 add 3,000 ms; a 15-minute gap
                // (900,000) exceeds MAX_SESSION_MILLIS (600,000) and adds 0. The wall-clock branch
                // covers the first counted tick of a new service instance, measuring from the time
                // the previous instance persisted; a negative difference also adds 0.
                added = when {
                    lastCountedRealtime != 0L ->
                        (now - lastCountedRealtime).takeIf { it in 0L..MAX_SESSION_MILLIS } ?: 0L
                    lastWall != 0L ->
                        (wallNow - lastWall).takeIf { it in 0L..MAX_SESSION_MILLIS } ?: 0L
                    else -> 0L
                }
                // Both markers are updated before the threshold check so the next counted tick
                // measures from this one.
                lastCountedRealtime = now
                Prefs.setLastCountedWall(this@GuardService, wallNow)
                elapsed = Prefs.elapsedMillis(this@GuardService) + added
                // The total is persisted on every counted tick, so it survives the service or
                // process being restarted.
                Prefs.setElapsedMillis(this@GuardService, elapsed)
                // Example: a 30-minute threshold is 1,800,000 ms. The isLocked check makes this
                // branch raise the overlay only on the tick that sets the flag, while elapsed
                // keeps growing on later counted ticks.
                if (elapsed >= Prefs.thresholdMinutes(this@GuardService) * 60_000L &&
                    !Prefs.isLocked(this@GuardService)) {
                    Prefs.setLocked(this@GuardService, true)
                    showLockOverlay()
                }
            } else {
                // 熄屏/非前台：清掉两个计入时刻，空档不补，下次计入从那一刻重新起算。
                lastCountedRealtime = 0L
                Prefs.setLastCountedWall(this@GuardService, 0L)
            }
            // 诊断：仅在"是否计入"状态变化时写一条（首次也写），带上计入开始/停止 + 包 + 来源 + 亮屏。
            if (lastCountedState != counted) {
                val stateStr = if (counted) "开始" else "停止"
                val pkgStr = pkg ?: "无"
                val srcStr = AppUsageTracker.lastSource
                Diagnostics.mark(
                    this@GuardService,
                    "心跳#$tickCount 计入$stateStr 包=$pkgStr 来源=$srcStr 亮屏=$screenOn"
                )
                // lastCountedState starts null, so the first tick always logs.
                lastCountedState = counted
            }
            // 周期快照：每 SNAPSHOT_MILLIS 记录一次心跳状态。
            if (now - lastSnapAt >= SNAPSHOT_MILLIS) {
                lastSnapAt = now
                Diagnostics.mark(
                    this@GuardService,
                    "心跳#$tickCount 亮屏=$screenOn 包=${pkg ?: "无"} 计入=$counted 补=${added}ms 累计=${elapsed / 1000}s"
                )
            }
            // Rescheduling after the work is done makes the interval 3 s from the end of this
            // tick, not a fixed rate.
            handler.postDelayed(this, TICK_MILLIS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Diagnostics.mark(this, "Guard.onCreate pid=${Process.myPid()}")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Diagnostics.mark(this, "Guard.onStartCommand action=${intent?.action ?: "默认"}")
        // The stop action is handled before the license check so stopping always works.
        if (intent?.action == ACTION_STOP) {
            Prefs.setGuardRunning(this, false)
            stopOverlay()
            stopSelf()
            return START_NOT_STICKY
        }
        // 授权不可用时不运行。
        if (!LicenseManager.isUsable(this)) {
            Prefs.setGuardRunning(this, false)
            stopSelf()
            return START_NOT_STICKY
        }
        Prefs.setGuardRunning(this, true)
        startForegroundWithNotification()
        // 若已锁，同步把覆盖层拉起来
        if (Prefs.isLocked(this)) showLockOverlay()
        if (!ticking) {
            ticking = true
            handler.post(tick)
        }
        // START_STICKY lets the system recreate the service; the redelivered null intent then
        // takes this default path.
        return START_STICKY
    }

    private fun startForegroundWithNotification() {
        try {
            ensureChannel()
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("守护服务运行中")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build()
            startForeground(NOTIFICATION_ID, notification)
            Diagnostics.mark(this, "Guard.startForeground 成功")
        } catch (e: Exception) {
            Diagnostics.mark(this, "Guard.startForeground 失败: ${e.javaClass.simpleName} ${e.message}")
            CrashLog.record(this, e)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Diagnostics.mark(this, "Guard.onTaskRemoved 任务被移除")
        super.onTaskRemoved(rootIntent)
        // 任务被划掉后立即并在 1s/3s 后重试 startForegroundService。
        if (Prefs.guardWanted(this) && LicenseManager.isUsable(this)) {
            retryStart(0)
            handler.postDelayed({ retryStart(1) }, 1_000L)
            handler.postDelayed({ retryStart(2) }, 3_000L)
        }
    }

    private fun retryStart(round: Int) {
        // 仅在仍需守护且授权可用时拉起。
        if (Prefs.guardWanted(this) && LicenseManager.isUsable(this)) {
            try {
                ContextCompat.startForegroundService(
                    this,
                    Intent(this, GuardService::class.java)
                )
                Diagnostics.mark(this, "Guard 任务移除后第${round + 1}次拉起")
            } catch (e: Exception) {
                Diagnostics.mark(this, "Guard 第${round + 1}次拉起失败: ${e.message}")
            }
        }
    }

    /**
     * Notification channels exist only from API 26; creating one with an existing id does not add
     * a duplicate.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID, "守护服务", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(ch)
        }
    }

    private fun showLockOverlay() {
        // 锁定时先暂停后台媒体，再拉起覆盖层服务和锁屏界面。
        MediaPauseUtil.pauseBackgroundMedia(this)
        // OverlayLockService is started as a foreground service before the activity, so the
        // overlay does not depend on the activity launching.
        ContextCompat.startForegroundService(this, Intent(this, OverlayLockService::class.java))
        try {
            startActivity(
                Intent(this, LockActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        } catch (e: Exception) {
            CrashLog.record(this, e)
        }
    }

    private fun stopOverlay() {
        stopService(Intent(this, OverlayLockService::class.java))
    }

    override fun onDestroy() {
        Diagnostics.mark(this, "Guard.onDestroy")
        // Clearing ticking as well as removing callbacks stops a tick that is already running from
        // posting itself again.
        ticking = false
        handler.removeCallbacks(tick)
        Prefs.setGuardRunning(this, false)
        super.onDestroy()
    }

    /** 是否亮屏：[PowerManager.isInteractive] 报 true 时才算亮屏。 */
    private fun isScreenOn(): Boolean {
        return try {
            powerManager.isInteractive
        } catch (e: Exception) {
            // When the query fails the screen is treated as on, so counting continues rather than
            // silently stopping.
            true // 查不到时视作亮屏
        }
    }

    companion object {
        const val ACTION_STOP = "com.eldevan.guardmobile.STOP"
        private const val CHANNEL_ID = "guard_channel"
        private const val NOTIFICATION_ID = 1
        private const val TICK_MILLIS = 3_000L
        /** 单段补计上限，防时钟异常/久停一次灌爆额度。 */
        private const val MAX_SESSION_MILLIS = 10L * 60_000L
        private const val SNAPSHOT_MILLIS = 20_000L
        private const val PKG_MEMORY_MILLIS = 120_000L
        /**
         * Four hours, which is 14,400,000 ms.
         */
        private const val LICENSE_VERIFY_MILLIS = 4L * 60L * 60_000L
    }
}
