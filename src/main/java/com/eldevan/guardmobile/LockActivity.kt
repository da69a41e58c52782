/*
 * The quiz that stands between the child and the phone once the counted time reaches the
 * threshold. It shows a random question for the stored grade range and subjects. A right answer
 * clears the lock, stops the overlay and closes the screen; a wrong one shows the right option and
 * the explanation, reads the answer aloud, and moves on to a new question after a short countdown.
 * The parent can clear the lock with the PIN. Back does nothing while the lock stands.
 */
package com.eldevan.guardmobile

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.eldevan.guardmobile.databinding.ActivityLockBinding

class LockActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLockBinding
    private lateinit var tts: QuestionTts
    private val handler = Handler(Looper.getMainLooper())
    private var question: Question? = null
    /** Set once an option is picked, so one question takes one answer. */
    private var answered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLockBinding.inflate(layoutInflater)
        setContentView(binding.root)
        tts = QuestionTts(this)
        binding.readBtn.setOnClickListener { question?.let { tts.speakQuestion(it) } }
        binding.parentEntryBtn.setOnClickListener { requirePinThen { unlock() } }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!Prefs.isLocked(this@LockActivity)) finish()
            }
        })
        showQuestion()
    }

    private fun showQuestion() {
        answered = false
        val q = QuestionBank.random(this, Prefs.selectedSelection(this), Prefs.enabledSubjects(this))
        question = q
        binding.tipText.setText(R.string.lock_title)
        binding.explainText.visibility = View.GONE
        binding.questionText.text = q?.text ?: getString(R.string.bank_empty)
        binding.optionsBox.removeAllViews()
        q?.options?.forEachIndexed { i, opt ->
            binding.optionsBox.addView(Button(this).apply {
                text = "${'A' + i}. $opt"
                isAllCaps = false
                setBackgroundResource(R.drawable.bg_option_normal)
                setTextColor(ContextCompat.getColor(this@LockActivity, R.color.text))
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = (10 * resources.displayMetrics.density).toInt()
                }
                setOnClickListener { answer(q, i) }
            })
        }
    }

    private fun answer(q: Question, picked: Int) {
        if (answered) return
        answered = true
        for (i in 0 until binding.optionsBox.childCount) {
            val b = binding.optionsBox.getChildAt(i) as Button
            b.isEnabled = false
            val bg = when (i) {
                q.answer -> R.drawable.bg_option_correct
                picked -> R.drawable.bg_option_wrong
                else -> R.drawable.bg_option_disabled
            }
            b.setBackgroundResource(bg)
            if (i == q.answer || i == picked) b.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
        if (picked == q.answer) {
            binding.tipText.setText(R.string.correct_tip)
            unlock()
            return
        }
        val explain = if (q.explain.isBlank()) "" else "\n" + getString(R.string.explain_prefix) + q.explain
        binding.explainText.text = getString(R.string.correct_answer, "${'A' + q.answer}. ${q.options[q.answer]}") + explain
        binding.explainText.visibility = View.VISIBLE
        tts.speakAnswer(q)
        countdown(NEXT_QUESTION_SECONDS)
    }

    private fun countdown(seconds: Int) {
        if (seconds <= 0) { showQuestion(); return }
        binding.tipText.text = getString(R.string.wrong_tip) + "，" + getString(R.string.countdown_next, seconds)
        handler.postDelayed({ countdown(seconds - 1) }, 1_000L)
    }

    private fun unlock() {
        Prefs.clearLock(this)
        stopService(Intent(this, OverlayLockService::class.java))
        finish()
    }

    override fun onStop() {
        super.onStop()
        // Left while still locked (home, recents): the overlay comes back over the other apps.
        if (Prefs.isLocked(this)) ContextCompat.startForegroundService(this, Intent(this, OverlayLockService::class.java))
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        tts.release()
        super.onDestroy()
    }

    private companion object {
        const val NEXT_QUESTION_SECONDS = 3
    }
}
