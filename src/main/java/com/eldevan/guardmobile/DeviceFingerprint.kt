/*
 * Builds a device identifier by hashing ANDROID_ID, brand, model, OS release and the install UUID
 * from Prefs, and supplies the device name and app version strings.
 */
package com.eldevan.guardmobile

import android.content.Context
import android.os.Build
import android.provider.Settings

import java.security.MessageDigest

/**
 * 设备指纹：用 ANDROID_ID + 品牌/型号/系统版本 + 安装 UUID 生成 machine_id。
 */
object DeviceFingerprint {

    private fun androidId(context: Context): String {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) { "" }
    }

    /** 稳定的设备指纹（32 位 SHA-256 十六进制的前半段） */
    fun machineId(context: Context): String {
        // Missing parts become empty strings and are joined with '|', so the id changes whenever
        // any part changes, including the install UUID.
        val raw = listOf(
            androidId(context),
            Build.BRAND ?: "",
            Build.MODEL ?: "",
            Build.VERSION.RELEASE ?: "",
            Prefs.installUuid(context)
        ).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, which is 64 hex characters at two per byte. take(32) keeps the
        // first 32 characters, covering the first 16 bytes.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    /** 设备名 */
    fun deviceName(): String = Build.MODEL ?: "Android"

    fun appVersion(context: Context): String {
        return try {
            // Returns "unknown" if the package lookup fails or versionName is null.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) { "unknown" }
    }
}
