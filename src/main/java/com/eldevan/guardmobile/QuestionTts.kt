/*
 * Reads quiz questions and answers aloud in Chinese using Android's TextToSpeech engine. The
 * engine starts up asynchronously. Until its callback marks it ready, speakQuestion and
 * speakAnswer only store the latest request. Once ready, the callback speaks any stored answer and
 * then any stored question. Every utterance uses QUEUE_FLUSH, so a new call cuts off whatever is
 * playing, and release drops pending requests and shuts the engine down.
 */
package com.eldevan.guardmobile

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

class QuestionTts(context: Context) {
    private val appContext = context.applicationContext
    private var ready = false
    /**
     * Each pending slot holds one request, so a second call before the engine is ready replaces
     * the first.
     */
    private var pendingQuestion: Question? = null
    private var pendingAnswer: Question? = null

    private var tts: TextToSpeech? = null

    /**
     * Spoken ordinals for options at indexes 0–4; index 5 and beyond fall back to the 1-based
     * Arabic number, so index 5 is read as "6".
     */
    private val optionCn = listOf("一", "二", "三", "四", "五")

    init {
        // 初始化成功后检测 setLanguage 的返回值，再用内部 speak*Internal() 补读此前挂起的题目和答案
        tts = TextToSpeech(appContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val lang = tts?.setLanguage(Locale.CHINESE)
                // 缺语音数据(-2)或不支持中文(-1)时视为不可用
                ready = lang != TextToSpeech.LANG_MISSING_DATA && lang != TextToSpeech.LANG_NOT_SUPPORTED
                if (ready) {
                    pendingAnswer?.let { speakAnswerInternal(it); pendingAnswer = null }
                    pendingQuestion?.let { speakQuestionInternal(it); pendingQuestion = null }
                }
            }
        }
    }

    private fun speak(text: String) {
        if (ready && text.isNotBlank()) {
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "guard-tts")
        }
    }

    private fun buildQuestionText(q: Question): StringBuilder {
        val sb = StringBuilder(q.text)
        q.options.forEachIndexed { i, opt ->
            val cn = if (i in optionCn.indices) optionCn[i] else (i + 1).toString()
            // For text "A" with options ["x","y"], the result is "A。第一个选项，x。第二个选项，y".
            sb.append("。第").append(cn).append("个选项，").append(opt)
        }
        return sb
    }

    private fun buildAnswerText(q: Question): String {
        val idx = q.answer
        // q.answer is treated as a 0-based index into q.options, so answer 1 is announced as "二".
        val cn = if (idx in optionCn.indices) optionCn[idx] else (idx + 1).toString()
        val sb = StringBuilder("正确答案，第").append(cn).append("个，").append(q.options[idx])
        if (q.explain.isNotBlank()) {
            sb.append("。解析，").append(q.explain)
        }
        return sb.toString()
    }

    /** 内部方法：朗读题干+全部选项，供 init 的 pending 补读和 public API 复用 */
    private fun speakQuestionInternal(q: Question) {
        speak(buildQuestionText(q).toString())
    }

    private fun speakAnswerInternal(q: Question) {
        speak(buildAnswerText(q))
    }

    /** 语音播读：先读题干+全部选项 */
    fun speakQuestion(q: Question) {
        if (!ready) {
            pendingQuestion = q
            return
        }
        speakQuestionInternal(q)
    }

    /** 语音播读答案：单独调用，读"正确答案 + 解析" */
    fun speakAnswer(q: Question) {
        if (!ready) {
            pendingAnswer = q
            return
        }
        speakAnswerInternal(q)
    }

    fun release() {
        pendingQuestion = null
        pendingAnswer = null
        tts?.stop()
        tts?.shutdown()
        tts = null
        // After release, further calls only fill the pending slots, because no engine remains to
        // read them.
        ready = false
    }
}
