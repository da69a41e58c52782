/*
 * Writes timestamped stage markers to a newest-first log in the files directory, and recent
 * returns the top lines or a placeholder message.
 */
package com.eldevan.guardmobile

import android.content.Context
import android.os.SystemClock

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 诊断日志：把每一阶段的标记写入 filesDir/diag_log.txt（最新在前）。
 */
object Diagnostics {

    private const val FILE = "diag_log.txt"
    private const val MAX_BYTES = 32 * 1024

    private fun file(context: Context) = File(context.filesDir, FILE)

    fun mark(context: Context, stage: String) {
        try {
            // Each line carries wall-clock time plus whole seconds since boot. For example,
            // 125,400 ms elapsed is shown as 125s.
            val elapsed = SystemClock.elapsedRealtime() / 1000
            val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
            val line = "[$ts] 运行${elapsed}s · $stage\n"
            val f = file(context)
            val prev = if (f.exists()) f.readText(Charsets.UTF_8) else ""
            val merged = line + prev
            // Prepending and then cutting to 32 × 1024 = 32,768 characters drops the oldest lines.
            val out = if (merged.length > MAX_BYTES) merged.take(MAX_BYTES) else merged
            f.writeText(out, Charsets.UTF_8)
        } catch (_: Throwable) { }
    }

    /** 最近的诊断记录（最新在前） */
    fun recent(context: Context, maxLines: Int = 8): String {
        return try {
            val f = file(context)
            // A missing file and a read error return distinct placeholder texts instead of empty
            // output.
            if (!f.exists()) "暂无诊断记录" else f.readText(Charsets.UTF_8).lineSequence().take(maxLines).joinToString("\n")
        } catch (_: Throwable) { "读取诊断失败" }
    }
}
