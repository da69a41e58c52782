/*
 * Foreground service that GuardService starts when the lock comes up. While the lock stands and
 * the overlay permission is granted, it keeps a full-screen window over other apps; touching it
 * removes the window and brings LockActivity back. The window goes when the service stops, and
 * the service stops itself when nothing is locked.
 */
package com.eldevan.guardmobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class OverlayLockService : Service() {

    private var overlay: View? = null
    private val windowManager: WindowManager by lazy {
        getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundWithNotification()
        if (!Prefs.isLocked(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (overlay == null && Settings.canDrawOverlays(this)) addOverlay()
        return START_STICKY
    }

    private fun startForegroundWithNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "锁屏答题", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.lock_title))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun addOverlay() {
        val view = TextView(this).apply {
            text = getString(R.string.lock_title)
            textSize = 22f
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(this@OverlayLockService, R.color.white))
            setBackgroundColor(ContextCompat.getColor(this@OverlayLockService, R.color.lock_bg))
            // The window covers LockActivity too, so a touch takes it away and shows that screen.
            // LockActivity starts this service again when it is left while the lock stands.
            setOnClickListener { removeOverlay(); openLockScreen() }
        }
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.OPAQUE
        )
        try {
            windowManager.addView(view, params)
            overlay = view
        } catch (e: Exception) {
            CrashLog.record(this, e)
        }
    }

    private fun openLockScreen() {
        startActivity(Intent(this, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun removeOverlay() {
        overlay?.let { runCatching { windowManager.removeView(it) } }
        overlay = null
    }

    override fun onDestroy() {
        removeOverlay()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "overlay_channel"
        const val NOTIFICATION_ID = 2
    }
}
