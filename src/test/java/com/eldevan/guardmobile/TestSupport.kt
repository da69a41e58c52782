/*
 * Shared test helpers: a usable licence stored by test code alone (the licence server stand-in
 * always refuses), the stand-in itself, the main looper driven until background work lands, and
 * the parent PIN dialog answered.
 */
package com.eldevan.guardmobile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import licenseserver.LicenseServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val app: Application get() = RuntimeEnvironment.getApplication()

fun grantLicence(c: Context = app) {
    Prefs.setLicenseStatus(c, LicenseManager.STATUS_ACTIVE)
    Prefs.setLicenseToken(c, "test-token")
    Prefs.setMachineId(c, DeviceFingerprint.machineId(c))
    Prefs.setBoundCount(c, 2)
}

/**
 * Runs block with the stand-in from stubs/ listening on the port that the app's license_server
 * setting names. Elsewhere no server answers, so the home screen's re-check fails without a verdict.
 */
fun withStandIn(block: () -> Unit) {
    val server = LicenseServer.start(LicenseServer.DEFAULT_PORT)
    try { block() } finally { server.stop(0) }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

fun awaitMain(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idleMain()
    }
}

fun <T : View> View.all(type: Class<T>): List<T> = when {
    type.isInstance(this) -> listOf(type.cast(this)!!)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).all(type) }
    else -> emptyList()
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Fills the latest dialog's first field with text and presses its positive button. */
fun answerDialog(text: String?) {
    val dialog = latestDialog()
    if (text != null) dialog.window!!.decorView.all(EditText::class.java).first().setText(text)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idleMain()
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idleMain() }
