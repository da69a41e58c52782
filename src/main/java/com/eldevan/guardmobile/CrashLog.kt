/*
 * Keeps a newest-first crash log in the app's files directory. record prepends a timestamped entry
 * with the thread name and stack trace, and latest returns the top lines for display.
 */
package com.eldevan.guardmobile

import android.content.Context

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 简易崩溃日志：把异常堆栈写入 filesDir/crash_log.txt（最新在前）。
 */
object CrashLog {

    private const val FILE = "crash_log.txt"
    private const val MAX_BYTES = 64 * 1024

    private fun file(context: Context) = File(context.filesDir, FILE)

    /**
     * Every failure, including reading or writing the file, is swallowed, so recording never
     * throws.
     */
    fun record(context: Context, throwable: Throwable) {
        try {
            val sb = StringBuilder()
            sb.append("===== ").append(now()).append(" =====\n")
            sb.append("Thread: ").append(Thread.currentThread().name).append("\n")
            sb.append(throwable.stackTraceToString()).append("\n\n")
            val f = file(context)
            val prev = if (f.exists()) f.readText(Charsets.UTF_8) else ""
            // New text goes in front, so the cut keeps the newest entries and drops the oldest
            // tail. For example, a 70,000-character merge keeps the first 65,536 characters.
            val merged = sb.toString() + prev
            val out = if (merged.length > MAX_BYTES) merged.take(MAX_BYTES) else merged
            f.writeText(out, Charsets.UTF_8)
        } catch (_: Throwable) { }
    }

    fun latest(context: Context, maxLines: Int = 10): String {
        return try {
            val f = file(context)
            // A missing file or a read error both yield an empty string.
            if (!f.exists()) "" else f.readText(Charsets.UTF_8).lineSequence().take(maxLines).joinToString("\n")
        } catch (_: Throwable) { "" }
    }

    private fun now(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
}
