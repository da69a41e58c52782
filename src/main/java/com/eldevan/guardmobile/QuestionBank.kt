/*
 * Keeps the question bank as an editable JSON file in filesDir, copied from the bundled asset when
 * the file is missing or after a reset. Reading goes rawJson → parse → questions, and every call
 * rereads and reparses the file because nothing is cached. Saving rewrites the whole file, either
 * from raw text or from Question objects written with the same keys that parse reads. random and
 * countBy share one selection-and-subject filter, but only random widens to the whole bank when
 * the filter matches nothing.
 */
package com.eldevan.guardmobile

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * 题库数据层：把内置 questions.json 拷贝到 filesDir 作为可编辑文件，并解析为 Question 列表。
 */
object QuestionBank {

    private const val FILE_NAME = "questions.json"
    private const val ASSET_NAME = "questions.json"

    private fun bankFile(context: Context) = File(context.filesDir, FILE_NAME)

    /** 可编辑文件不存在时把内置资源拷入 */
    @Throws(IOException::class)
    private fun ensureCopied(context: Context) {
        val f = bankFile(context)
        // The copy happens only when the file is absent, so user edits survive later reads.
        if (!f.exists()) {
            context.assets.open(ASSET_NAME).use { input ->
                FileOutputStream(f).use { input.copyTo(it) }
            }
        }
    }

    /** 读取题库 JSON 原文，失败时记录错误并返回空数组 */
    fun rawJson(context: Context): String {
        return try {
            ensureCopied(context)
            bankFile(context).readText(Charsets.UTF_8)
        } catch (e: Exception) {
            CrashLog.record(context, e)
            "[]"
        }
    }

    /** 解析 JSON 为题目列表 */
    fun parse(json: String): List<Question> {
        val result = mutableListOf<Question>()
        return try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // options, text and answer are required and throw if missing. Because the catch is
                // outside the loop, one malformed entry makes the whole call return an empty list.
                // grade, term, subject and explain fall back to defaults.
                val optsArr = o.getJSONArray("options")
                val opts = mutableListOf<String>()
                for (j in 0 until optsArr.length()) opts.add(optsArr.optString(j))
                val q = Question(
                    grade = o.optInt("grade", 0),
                    term = o.optString("term", ""),
                    subject = o.optString("subject", ""),
                    text = o.getString("text"),
                    options = opts,
                    answer = o.getInt("answer"),
                    explain = o.optString("explain", "")
                )
                // Entries with fewer than two options, or with an answer outside the option
                // indices, are skipped. For example, 3 options with answer 3 are dropped.
                if (q.options.size >= 2 && q.answer in q.options.indices) result.add(q)
            }
            result
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun questions(context: Context): List<Question> = parse(rawJson(context))

    /** 覆盖保存题库 JSON 原文 */
    @Throws(IOException::class)
    fun saveRaw(context: Context, json: String) {
        // The text is trimmed but not checked, so invalid JSON saved here later parses to an empty
        // list.
        bankFile(context).writeText(json.trim(), Charsets.UTF_8)
    }

    /** 保存结构化题目 */
    fun save(context: Context, list: List<Question>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("grade", it.grade)
                put("term", it.term)
                put("subject", it.subject)
                put("text", it.text)
                put("options", JSONArray().apply { it.options.forEach { o -> put(o) } })
                put("answer", it.answer)
                put("explain", it.explain)
            })
        }
        // Any IOException from saveRaw passes up to the caller.
        saveRaw(context, arr.toString())
    }

    /** 重置为内置题库 */
    @Throws(IOException::class)
    fun resetToAssets(context: Context) {
        // Deleting first forces ensureCopied to write a fresh copy of the asset.
        bankFile(context).delete()
        ensureCopied(context)
    }

    /**
     * 按选择范围 + 已开启的科目随机取一题。
     * 科目开关按题目 subject 字段过滤（无 subject 的题不受影响）；
     * 过滤后无题则放宽到全题库。
     */
    fun random(context: Context, selection: String, subjects: Set<String>): Question? {
        val all = questions(context)
        // A blank selection is treated as "all".
        val sel = selection.ifBlank { Selections.ALL }

        fun passScope(q: Question) =
            Selections.matches(q, sel) && (q.subject.isBlank() || subjects.contains(q.subject))

        val filtered = all.filter(::passScope)
        // If nothing passes the filter, the pick comes from the whole bank, for example when every
        // subject is switched off.
        val pool = filtered.ifEmpty { all }
        // Null is returned only when the bank itself is empty or could not be read.
        if (pool.isEmpty()) return null
        return pool[Random.nextInt(pool.size)]
    }

    /** 该选择下可用题目数（按科目开关过滤） */
    fun countBy(context: Context, selection: String, subjects: Set<String>): Int {
        val sel = selection.ifBlank { Selections.ALL }
        // Uses the same test as passScope but without the fallback, so this can return 0 while
        // random still returns a question.
        return questions(context).count {
            Selections.matches(it, sel) && (it.subject.isBlank() || subjects.contains(it.subject))
        }
    }
}
