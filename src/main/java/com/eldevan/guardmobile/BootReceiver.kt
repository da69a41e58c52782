/*
 * Starts GuardService as a foreground service once the device finishes booting, including the
 * locked-boot and quick-boot variants.
 */
package com.eldevan.guardmobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/**
 * 开机自启：监听开机/解锁启动完成/快速启动，唤起守护前台服务。
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action ends handling at once.
        val action = intent?.action ?: return
        if (action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_LOCKED_BOOT_COMPLETED ||
            action == ACTION_QUICKBOOT_POWERON
        ) {
            // Start failures are swallowed so the broadcast never crashes the app, and the service
            // then simply stays stopped.
            try {
                val svc = Intent(context, GuardService::class.java)
                ContextCompat.startForegroundService(context, svc)
            } catch (_: Exception) {}
        }
    }

    companion object {
        private const val ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
    }
}
