/*
 * Stores the app's settings and runtime state in one private SharedPreferences file, read and
 * written through paired getter and setter functions that open the file on each call. Every setter
 * uses apply(), so the write reaches disk in the background while later reads in the process
 * already see the new value. Elapsed time is kept in milliseconds, with a whole-seconds key
 * written next to it on every save. clearLock resets the lock flag, the elapsed time and the last
 * counted wall time together, and the license, install id and guard values are plain keyed entries
 * that fall back to fixed defaults when absent.
 */
package com.eldevan.guardmobile

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object Prefs {
    private const val FILE = "tv_guard_prefs"
    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // 累计阈值（分钟），默认 10
    fun thresholdMinutes(context: Context): Int = sp(context).getInt("threshold_min", 10)
    fun setThresholdMinutes(context: Context, v: Int) = sp(context).edit().putInt("threshold_min", v).apply()

    // 累计秒数（兼容旧的秒数存储）+ 毫秒精度
    fun elapsedSeconds(context: Context): Long = elapsedMillis(context) / 1000L
    /**
     * Goes through setElapsedMillis so both the millisecond and the second keys are updated
     * together.
     */
    fun setElapsedSeconds(context: Context, v: Long) = setElapsedMillis(context, v * 1000L)

    /**
     * A stored value of -1 (the default) means elapsed_ms was never written, so the legacy seconds
     * key is used instead: with only elapsed_sec = 90 stored, this returns 90000. A stored 0 is a
     * real value and is returned as is.
     */
    fun elapsedMillis(context: Context): Long {
        val ms = sp(context).getLong("elapsed_ms", -1L)
        return if (ms >= 0) ms else sp(context).getLong("elapsed_sec", 0L) * 1000L
    }
    fun setElapsedMillis(context: Context, v: Long) {
        // Both keys are written on every save, so readers of elapsed_sec stay consistent. For
        // example, v = 90500 stores elapsed_ms 90500 and elapsed_sec 90.
        sp(context).edit().putLong("elapsed_ms", v).putLong("elapsed_sec", v / 1000L).apply()
    }

    // 是否锁定
    fun isLocked(context: Context): Boolean = sp(context).getBoolean("locked", false)
    fun setLocked(context: Context, v: Boolean) = sp(context).edit().putBoolean("locked", v).apply()

    // 家长端PIN，默认 1234
    fun parentPin(context: Context): String = sp(context).getString("parent_pin", "1234") ?: "1234"
    fun setParentPin(context: Context, v: String) = sp(context).edit().putString("parent_pin", v).apply()

    // 答题范围：年级、范围、各科目开关
    fun selectedGrade(context: Context): Int = sp(context).getInt("grade", 0)
    fun setSelectedGrade(context: Context, v: Int) = sp(context).edit().putInt("grade", v).apply()
    fun selectedSelection(context: Context): String = sp(context).getString("selection", Selections.ALL) ?: Selections.ALL
    fun setSelectedSelection(context: Context, v: String) = sp(context).edit().putString("selection", v).apply()
    /**
     * The key is built from the subject name, and an unset subject reads as enabled.
     */
    fun subjectEnabled(context: Context, subject: String): Boolean =
        sp(context).getBoolean("subject_$subject", true)
    fun setSubjectEnabled(context: Context, subject: String, v: Boolean) =
        sp(context).edit().putBoolean("subject_$subject", v).apply()
    /**
     * Only names listed in Subjects.ALL are checked, so switches stored under other names never
     * appear in the result.
     */
    fun enabledSubjects(context: Context): Set<String> =
        Subjects.ALL.filter { subjectEnabled(context, it) }.toSet()

    // 监控范围开关，默认 true
    fun monitorAllApps(context: Context): Boolean = sp(context).getBoolean("monitor_all", true)
    fun setMonitorAllApps(context: Context, v: Boolean) = sp(context).edit().putBoolean("monitor_all", v).apply()
    // 上次累加时的墙钟毫秒
    fun lastCountedWall(context: Context): Long = sp(context).getLong("last_counted_wall", 0L)
    fun setLastCountedWall(context: Context, v: Long) = sp(context).edit().putLong("last_counted_wall", v).apply()

    // ===== 授权 =====
    fun licenseKey(context: Context): String = sp(context).getString("license_key", "") ?: ""
    /**
     * Surrounding whitespace is trimmed before the key is stored.
     */
    fun setLicenseKey(context: Context, v: String) = sp(context).edit().putString("license_key", v.trim()).apply()

    fun machineId(context: Context): String = sp(context).getString("machine_id", "") ?: ""
    fun setMachineId(context: Context, v: String) = sp(context).edit().putString("machine_id", v).apply()

    /** 设备安装 UUID：未保存时生成并保存。 */
    fun installUuid(context: Context): String {
        val sp = sp(context)
        val saved = sp.getString("install_uuid", "") ?: ""
        // A blank stored value counts as missing and is replaced with a new id.
        if (saved.isNotBlank()) return saved
        // The id is generated once and saved, and later calls return that same saved string.
        val generated = UUID.randomUUID().toString()
        sp.edit().putString("install_uuid", generated).apply()
        return generated
    }

    fun licenseToken(context: Context): String = sp(context).getString("license_token", "") ?: ""
    fun setLicenseToken(context: Context, v: String) = sp(context).edit().putString("license_token", v).apply()

    /**
     * Reads as "UNACTIVATED" until a status has been stored.
     */
    fun licenseStatus(context: Context): String = sp(context).getString("license_status", "UNACTIVATED") ?: "UNACTIVATED"
    fun setLicenseStatus(context: Context, v: String) = sp(context).edit().putString("license_status", v).apply()

    fun boundCount(context: Context): Int = sp(context).getInt("bound_count", 0)
    fun setBoundCount(context: Context, v: Int) = sp(context).edit().putInt("bound_count", v).apply()

    fun lastVerifyAt(context: Context): Long = sp(context).getLong("last_verify_at", 0L)
    fun setLastVerifyAt(context: Context, v: Long) = sp(context).edit().putLong("last_verify_at", v).apply()

    fun lastVerifyOk(context: Context): Boolean = sp(context).getBoolean("last_verify_ok", false)
    fun setLastVerifyOk(context: Context, v: Boolean) = sp(context).edit().putBoolean("last_verify_ok", v).apply()

    // 守护服务运行标记
    fun guardRunning(context: Context): Boolean = sp(context).getBoolean("guard_running", false)
    fun setGuardRunning(context: Context, v: Boolean) = sp(context).edit().putBoolean("guard_running", v).apply()

    // 监控开关的用户意图，与 guard_running 分开保存
    fun guardWanted(context: Context): Boolean = sp(context).getBoolean("guard_wanted", false)
    fun setGuardWanted(context: Context, v: Boolean) = sp(context).edit().putBoolean("guard_wanted", v).apply()

    // 清除锁定与累计时间
    fun clearLock(context: Context) {
        // Zeroes elapsed time through setElapsedSeconds, which clears both elapsed keys, and sets
        // the last counted wall time back to its default of 0.
        setLocked(context, false)
        setElapsedSeconds(context, 0L)
        setLastCountedWall(context, 0L)
    }
}
