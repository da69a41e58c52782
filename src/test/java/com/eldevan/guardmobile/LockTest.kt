/*
 * Checks LockActivity and OverlayLockService against a lock that each test starts with: a bank
 * holding one question, the selection g1s1, 700_000 ms counted and the lock set. lockScreen builds
 * the screen and finishes text-to-speech setup. assertUnlocked checks everything unlock does: the
 * lock is cleared, the counted time goes back to 0, the overlay service is stopped and the screen
 * is finishing.
 */
package com.eldevan.guardmobile

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** Jobs 11 to 14: the lock screen, reading aloud, the parent PIN and the overlay. */
@RunWith(RobolectricTestRunner::class)
class LockTest {

    /**
     * Answer index 1 is "8", which the screen labels B. Picking index 0 takes the wrong-answer
     * path.
     */
    private val question = Question(1, "上", Subjects.MATH, "5 + 3 = ?", listOf("7", "8", "9"), 1, "5 再数 3 个是 8。")

    @Before
    fun lockWithOneQuestion() {
        QuestionBank.save(app, listOf(question))
        Prefs.setSelectedSelection(app, "g1s1")
        Prefs.setElapsedMillis(app, 700_000)
        Prefs.setLocked(app, true)
    }

    private fun lockScreen(): LockActivity {
        // Chinese is made available, and onInit is called here with SUCCESS, so QuestionTts is
        // ready before a test clicks anything that speaks.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINESE)
        val screen = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        ShadowTextToSpeech.getLastTextToSpeechInstance().let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        return screen
    }

    private fun LockActivity.option(i: Int) = findViewById<LinearLayout>(R.id.optionsBox).getChildAt(i) as Button
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    private fun assertUnlocked(screen: LockActivity) {
        assertFalse(Prefs.isLocked(app))
        assertEquals(0L, Prefs.elapsedMillis(app))
        assertEquals(OverlayLockService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun rightAnswerUnlocks() {
        val screen = lockScreen()
        assertEquals("5 + 3 = ?", screen.text(R.id.questionText))
        assertEquals("B. 8", screen.option(1).text.toString())
        screen.option(1).performClick()
        assertEquals(screen.getString(R.string.correct_tip), screen.text(R.id.tipText))
        assertUnlocked(screen)
    }

    @Test
    fun wrongAnswerShowsTheAnswerReadsItThenAsksAgain() {
        val screen = lockScreen()
        screen.option(0).performClick()
        assertTrue(Prefs.isLocked(app))
        // 'A' + 1 gives B, and a non-blank explain adds a second line after the explain prefix.
        assertEquals("正确答案：B. 8\n解析：5 再数 3 个是 8。", screen.text(R.id.explainText))
        assertEquals("正确答案，第二个，8。解析，5 再数 3 个是 8。", spoken())
        assertFalse(screen.option(1).isEnabled)
        // countdown(3) writes this text and posts countdown(2) 1 s later. countdown(0) runs at 3 s
        // and calls showQuestion, which hides the explanation, rebuilds the buttons enabled and
        // resets the tip.
        assertEquals("回答错误，3 秒后换下一题", screen.text(R.id.tipText))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.explainText).visibility)
        assertTrue(screen.option(1).isEnabled)
        assertEquals(screen.getString(R.string.lock_title), screen.text(R.id.tipText))
    }

    @Test
    fun readButtonSpeaksTheQuestionAndOptions() {
        val screen = lockScreen()
        screen.click(R.id.readBtn)
        assertEquals("5 + 3 = ?。第一个选项，7。第二个选项，8。第三个选项，9", spoken())
    }

    @Test
    fun parentPinUnlocksAndAWrongOneDoesNot() {
        val screen = lockScreen()
        screen.click(R.id.parentEntryBtn)
        // answerDialog answers the PIN prompt. 9999 is refused and the lock stays.
        answerDialog("9999")
        assertTrue(Prefs.isLocked(app))
        // Back finishes the screen only once the lock is cleared, so here it changes nothing.
        screen.onBackPressedDispatcher.onBackPressed()
        assertFalse(screen.isFinishing)
        screen.click(R.id.parentEntryBtn)
        // 1234 is accepted and runs the same unlock as a right answer.
        answerDialog("1234")
        assertUnlocked(screen)
    }

    @Test
    fun overlayStandsWhileLockedAndGoesWhenStopped() {
        ShadowSettings.setCanDrawOverlays(true)
        // With overlay permission granted and the lock set, starting the service posts its
        // foreground notification and adds one window. Destroying the service removes the window.
        val controller = Robolectric.buildService(OverlayLockService::class.java).create().startCommand(0, 1)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        assertEquals(1, windows.views.size)
        assertTrue(shadowOf(controller.get()).lastForegroundNotification != null)
        controller.destroy()
        assertEquals(0, windows.views.size)

        Prefs.setLocked(app, false)
        // With the lock cleared, the service still goes to the foreground first, then stops itself
        // before adding any window.
        val idle = Robolectric.buildService(OverlayLockService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(idle).isStoppedBySelf)
        assertEquals(0, windows.views.size)
    }
}
