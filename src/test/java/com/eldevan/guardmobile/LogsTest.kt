/*
 * Checks the crash log and the diagnostics log under Robolectric. Each test starts on an empty log
 * and records two entries to see that the newer one is listed first. It then floods the log and
 * reads the backing file in filesDir directly, to see that the size cap holds exactly.
 */
package com.eldevan.guardmobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 21: the crash log and the diagnostics log, newest first and capped. */
@RunWith(RobolectricTestRunner::class)
class LogsTest {

    @Test
    fun crashLogKeepsTheNewestFirstWithinItsCap() {
        assertEquals("", CrashLog.latest(app))
        CrashLog.record(app, IllegalStateException("older"))
        CrashLog.record(app, IllegalArgumentException("newer"))
        val top = CrashLog.latest(app, 3).lines()
        assertTrue(top[0].startsWith("===== "))
        assertEquals("java.lang.IllegalArgumentException: newer", top[2])
        // Forty entries of over 2,000 characters each come to more than 80,000 characters, so the
        // file must end up cut to exactly 65,536.
        repeat(40) { CrashLog.record(app, RuntimeException("x".repeat(2_000))) }
        val file = java.io.File(app.filesDir, "crash_log.txt").readText()
        assertEquals(64 * 1024, file.length)
    }

    @Test
    fun diagnosticsKeepTheNewestFirstWithinTheirCap() {
        assertEquals("暂无诊断记录", Diagnostics.recent(app))
        Diagnostics.mark(app, "first")
        Diagnostics.mark(app, "second")
        val lines = Diagnostics.recent(app).lines()
        assertTrue(lines[0].endsWith(" · second") && lines[1].endsWith(" · first"))
        // Forty 1,000-character marks pass the 32 * 1024 = 32,768 cap. After the trim, recent()
        // returns 8 lines.
        repeat(40) { Diagnostics.mark(app, "y".repeat(1_000)) }
        assertEquals(32 * 1024, java.io.File(app.filesDir, "diag_log.txt").readText().length)
        assertEquals(8, Diagnostics.recent(app).lines().size)
    }
}
