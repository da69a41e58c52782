/*
 * Activates and re-checks the licence against the licence server named by R.string.license_server.
 * Both calls post a JSON body (key, machine id, device name, app version, token) and read back
 * {"ok", "status", "message", "token", "bound"}; the answer is stored in Prefs. Network work runs on
 * a background thread and the callbacks run on the main thread. isUsable reads stored state only.
 */
package com.eldevan.guardmobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 授权：激活、定期复核，以及只看本地状态的 isUsable。
 */
object LicenseManager {

    const val STATUS_ACTIVE = "ACTIVE"
    private const val TIMEOUT_MILLIS = 10_000

    /** 已激活、有令牌，且令牌绑定的就是本机。 */
    fun isUsable(context: Context): Boolean =
        Prefs.licenseStatus(context) == STATUS_ACTIVE &&
            Prefs.licenseToken(context).isNotBlank() &&
            Prefs.machineId(context) == DeviceFingerprint.machineId(context)

    /**
     * Sends key to the server. done gets true on success, else false with the server's reason or
     * the network error. An empty key is refused here, with no request.
     */
    fun activate(context: Context, key: String, done: (Boolean, String) -> Unit) {
        val app = context.applicationContext
        val trimmed = key.trim()
        if (trimmed.isEmpty()) { done(false, "请输入授权码"); return }
        thread {
            val (ok, message) = try {
                val answer = post(app, "/api/activate", trimmed, "")
                val granted = store(app, trimmed, answer)
                granted to answer.optString("message", if (granted) "激活成功" else "激活失败")
            } catch (e: Exception) {
                false to "无法连接授权服务器：${e.message}"
            }
            Handler(Looper.getMainLooper()).post { done(ok, message) }
        }
    }

    /**
     * Asks the server about the stored licence and stores its answer; a refusal makes isUsable
     * false, a network failure only marks the check as failed. done runs on the main thread after.
     */
    fun verify(context: Context, done: (() -> Unit)? = null) {
        val app = context.applicationContext
        thread {
            val key = Prefs.licenseKey(app)
            try {
                store(app, key, post(app, "/api/verify", key, Prefs.licenseToken(app)))
            } catch (e: Exception) {
                Prefs.setLastVerifyAt(app, System.currentTimeMillis())
                Prefs.setLastVerifyOk(app, false)
                Diagnostics.mark(app, "授权复核失败: ${e.message}")
            }
            Handler(Looper.getMainLooper()).post { done?.invoke() }
        }
    }

    /** Stores the server's answer and returns whether it granted the licence. */
    private fun store(context: Context, key: String, answer: JSONObject): Boolean {
        val ok = answer.optBoolean("ok")
        Prefs.setLastVerifyAt(context, System.currentTimeMillis())
        Prefs.setLastVerifyOk(context, ok)
        if (ok) {
            Prefs.setLicenseKey(context, key)
            Prefs.setMachineId(context, DeviceFingerprint.machineId(context))
            Prefs.setLicenseToken(context, answer.optString("token"))
            Prefs.setBoundCount(context, answer.optInt("bound"))
            Prefs.setLicenseStatus(context, answer.optString("status", STATUS_ACTIVE))
        } else {
            Prefs.setLicenseToken(context, "")
            Prefs.setLicenseStatus(context, answer.optString("status", "REJECTED"))
        }
        return ok
    }

    private fun post(context: Context, path: String, key: String, token: String): JSONObject {
        val body = JSONObject()
            .put("key", key)
            .put("machine_id", DeviceFingerprint.machineId(context))
            .put("device_name", DeviceFingerprint.deviceName())
            .put("app_version", DeviceFingerprint.appVersion(context))
            .put("token", token)
        val conn = URL(context.getString(R.string.license_server).trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MILLIS
            conn.readTimeout = TIMEOUT_MILLIS
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // A refusal may come with an error status; its body still carries the reason.
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            return JSONObject(stream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }
}
