/*
 * Lets the user browse, add, edit and delete multiple-choice questions kept by QuestionBank,
 * filtered by a grade code picked in a spinner and a subject picked with three toggle buttons.
 * onCreate loads the whole list into all once, and filteredItems derives each view of it while
 * keeping every question's position in all, so that edit and delete write back to the right slot.
 * Every change first passes a license check, then changes all, saves the entire list with
 * QuestionBank.save and calls render, which rebuilds every card from scratch.
 */
package com.eldevan.guardmobile

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class QuestionBankActivity : AppCompatActivity() {

    /**
     * Holds every question, not just the visible ones. The indices captured by cards point into
     * this list and match it only until it changes and render runs again.
     */
    private var all = mutableListOf<Question>()
    /**
     * Subject filter. Its value must equal the Subjects names passed by the three buttons and
     * stored in Question.subject, or neither filtering nor highlighting will match.
     */
    private var subject = Subjects.MATH
    private lateinit var spinnerGrade: Spinner
    private lateinit var listBox: LinearLayout
    private lateinit var countText: TextView
    private lateinit var btnMath: Button
    private lateinit var btnChinese: Button
    private lateinit var btnEnglish: Button
    /**
     * Parallel to the spinner entries: position p holds Selections.codeAt(p + 1).
     */
    private lateinit var gradeCodes: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank)

        spinnerGrade = findViewById(R.id.spinnerGrade)
        listBox = findViewById(R.id.listBox)
        countText = findViewById(R.id.countText)
        btnMath = findViewById(R.id.btnMath)
        btnChinese = findViewById(R.id.btnChinese)
        btnEnglish = findViewById(R.id.btnEnglish)

        all = QuestionBank.questions(this).toMutableList()

        // 年级选项取自 Selections，跳过第一项；gradeCodes 与下拉项一一对应
        val gradeLabels = Selections.labels.subList(1, Selections.labels.size)
        // Spinner entry 0 is Selections label 1, so the +1 keeps each code aligned with its label;
        // for example, spinner position 2 reads codeAt(3).
        gradeCodes = gradeLabels.indices.map { Selections.codeAt(it + 1) }

        spinnerGrade.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, gradeLabels)
            .also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        spinnerGrade.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Any grade change rebuilds the list for the newly selected code.
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = render()
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        btnMath.setOnClickListener { selectSubject(Subjects.MATH) }
        btnChinese.setOnClickListener { selectSubject(Subjects.CHINESE) }
        btnEnglish.setOnClickListener { selectSubject(Subjects.ENGLISH) }

        findViewById<Button>(R.id.addBtn).setOnClickListener { openEditor(null, null) }
        findViewById<Button>(R.id.backBtn).setOnClickListener { finish() }

        // The first render also sets the subject button highlight, since refreshSubjectButtons
        // runs only from selectSubject and render.
        render()
    }

    private fun selectSubject(s: String) { subject = s; refreshSubjectButtons(); render() }

    private fun refreshSubjectButtons() {
        // The button whose subject equals the current one gets the primary background and white
        // text; the other two get the secondary style and brand-coloured text.
        listOf(btnMath to Subjects.MATH, btnChinese to Subjects.CHINESE, btnEnglish to Subjects.ENGLISH).forEach { (b, s) ->
            val on = s == subject
            b.setBackgroundResource(if (on) R.drawable.bg_primary_button else R.drawable.bg_secondary_button)
            b.setTextColor(ContextCompat.getColor(this, if (on) R.color.white else R.color.brand))
        }
    }

    /**
     * Relies on gradeCodes having exactly one entry per spinner item, indexed by the spinner's
     * selected position.
     */
    private fun currentCode(): String = gradeCodes[spinnerGrade.selectedItemPosition]

    /** 当前范围+科目下的题目（带在 all 中的真实下标，便于改删） */
    private fun filteredItems(): List<Pair<Int, Question>> =
        all.withIndex().filter { (_, q) ->
            Selections.matches(q, currentCode()) && q.subject == subject
        }.map { it.index to it.value }

    /**
     * Removes and rebuilds all cards rather than updating them in place, so the counter and each
     * card's captured index always reflect the current all.
     */
    private fun render() {
        refreshSubjectButtons()
        listBox.removeAllViews()
        val items = filteredItems()
        countText.text = getString(R.string.bank_count, items.size)
        // With zero matches, a centred placeholder text stands in for the cards and the counter
        // shows 0.
        if (items.isEmpty()) {
            listBox.addView(TextView(this).apply {
                text = getString(R.string.bank_empty)
                setTextColor(ContextCompat.getColor(this@QuestionBankActivity, R.color.text_sub))
                textSize = 14f; gravity = Gravity.CENTER
                setPadding(0, dp(36), 0, dp(36))
            })
            return
        }
        items.forEach { (realIndex, q) -> listBox.addView(buildCard(realIndex, q)) }
    }

    /**
     * index is the question's position in all, captured by the edit and delete handlers below.
     */
    private fun buildCard(index: Int, q: Question): LinearLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(this@QuestionBankActivity, R.drawable.bg_card)
            setPadding(dp(16), dp(16), dp(16), dp(12))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) }
        }
        card.addView(TextView(this).apply {
            text = q.text
            setTextColor(ContextCompat.getColor(this@QuestionBankActivity, R.color.text))
            textSize = 16f; setTypeface(typeface, Typeface.BOLD)
        })
        q.options.forEachIndexed { i, opt ->
            card.addView(TextView(this).apply {
                // Options are lettered by position, and the one at q.answer gets a check mark and
                // the correct colour; for example, answer 1 marks the "B." line.
                text = (if (i == q.answer) "✓ " else "") + "${letter(i)}. $opt"
                textSize = 15f
                setTextColor(ContextCompat.getColor(this@QuestionBankActivity,
                    if (i == q.answer) R.color.correct else R.color.text))
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
            })
        }
        // The explanation box is added only when the text has non-whitespace content.
        if (q.explain.isNotBlank()) {
            card.addView(TextView(this).apply {
                text = getString(R.string.explain_prefix) + q.explain
                textSize = 13f
                setTextColor(ContextCompat.getColor(this@QuestionBankActivity, R.color.text_sub))
                background = ContextCompat.getDrawable(this@QuestionBankActivity, R.drawable.bg_input)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }
            })
        }
        // 操作按钮：编辑 / 删除
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) }
        }
        fun smallBtn(label: String) = Button(this).apply {
            text = label; textSize = 14f
            setBackgroundResource(R.drawable.bg_secondary_button)
            // Zero width with weight 1 makes the two buttons share the row equally.
            layoutParams = LinearLayout.LayoutParams(0, dp(42), 1f)
        }
        row.addView(smallBtn(getString(R.string.bank_edit)).apply { setOnClickListener { openEditor(q, index) } })
        // An empty 12dp-wide view serves as the gap between the two buttons.
        row.addView(LinearLayout(this).apply { layoutParams = LinearLayout.LayoutParams(dp(12), 0) })
        row.addView(smallBtn(getString(R.string.bank_delete)).apply {
            setTextColor(ContextCompat.getColor(this@QuestionBankActivity, R.color.wrong))
            setOnClickListener { confirmDelete(index) }
        })
        card.addView(row)
        return card
    }

    private fun confirmDelete(index: Int) {
        // When LicenseManager.isUsable fails, a toast is shown and nothing is changed.
        if (!LicenseManager.isUsable(this)) { Toast.makeText(this, "授权失效，请先激活后再修改", Toast.LENGTH_SHORT).show(); return }
        // Removal happens only on confirm: the item at index is dropped from all, the whole list
        // is saved, and render reindexes the remaining cards.
        AlertDialog.Builder(this)
            .setTitle(R.string.bank_title)
            .setMessage(R.string.bank_confirm_delete)
            .setPositiveButton(R.string.confirm) { _, _ ->
                all.removeAt(index); QuestionBank.save(this, all); render()
                Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** 新增/编辑同一个表单。existing=null 表示新增 */
    private fun openEditor(existing: Question?, index: Int?) {
        // Same license gate as delete, checked before the form is built.
        if (!LicenseManager.isUsable(this)) { Toast.makeText(this, "授权失效，请先激活后再修改", Toast.LENGTH_SHORT).show(); return }
        val pad = dp(20)
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(16), pad, dp(8))
        }
        val etQuestion = labelEdit(form, getString(R.string.bank_question), existing?.text ?: "")
        // There are always four option fields. An existing question with fewer options gets empty
        // strings in the remaining fields.
        val optEdits = (0..3).map { i ->
            labelEdit(form, getString(R.string.bank_option) + " " + letter(i), existing?.options?.getOrElse(i) { "" } ?: "")
        }
        form.addView(TextView(this).apply {
            text = getString(R.string.bank_answer_label)
            setTextColor(ContextCompat.getColor(this@QuestionBankActivity, R.color.text_sub))
            textSize = 13f
        })
        val rg = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        (0..3).forEach { i ->
            rg.addView(RadioButton(this).apply {
                // Each radio button's id is its field position 0–3, so checkedRadioButtonId can be
                // compared with positions directly; it is -1 when nothing is checked.
                text = letter(i); id = i
                // Preselects the stored answer when editing. New questions start with nothing
                // checked.
                if (existing != null && existing.answer == i) isChecked = true
            })
        }
        form.addView(rg)
        val etExplain = labelEdit(form, getString(R.string.bank_explain_label), existing?.explain ?: "")

        AlertDialog.Builder(this)
            .setTitle(if (existing == null) R.string.bank_add else R.string.bank_edit)
            .setView(form)
            .setPositiveButton(R.string.bank_save) { _, _ ->
                val text = etQuestion.text.toString().trim()
                // Blank question text aborts the save with a toast.
                if (text.isBlank()) { Toast.makeText(this, R.string.bank_input_text, Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                // Blank option fields are dropped, but each kept option remembers its field
                // position, so A and C may be kept while B is skipped.
                val opts = optEdits.mapIndexed { i, e -> i to e.text.toString().trim() }.filter { it.second.isNotEmpty() }
                if (opts.size < 2) { Toast.makeText(this, R.string.bank_input_option, Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                val checkedId = rg.checkedRadioButtonId
                // The answer is stored as an index into the kept options, not the field position.
                // For example, with A empty and B and C filled, checking C gives opts
                // [(1,B),(2,C)] and answer 1. Checking an empty field, or none, yields -1.
                val answer = opts.indexOfFirst { it.first == checkedId }
                if (answer < 0) { Toast.makeText(this, R.string.bank_input_answer, Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                val optionTexts = opts.map { it.second }
                val explain = etExplain.text.toString().trim()

                val grade: Int; val term: String; val subj: String
                // Edits keep the question's original grade, term and subject. Only new questions
                // take these from the current spinner code and subject button.
                if (existing != null) { grade = existing.grade; term = existing.term; subj = existing.subject }
                else {
                    val (g, t) = decodeGrade(currentCode()); grade = g; term = t; subj = subject
                }
                val q = Question(grade, term, subj, text, optionTexts, answer, explain)
                // A null index means append; otherwise the question at that position in all is
                // replaced.
                if (index == null) all.add(q) else all[index] = q
                // Saves the full list, then render shows the result under the current filters.
                QuestionBank.save(this, all); render()
                Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Adds a caption and then an input to root, and returns the input so the save handler can read
     * it.
     */
    private fun labelEdit(root: LinearLayout, label: String, prefill: String): EditText {
        root.addView(TextView(this).apply {
            text = label
            setTextColor(ContextCompat.getColor(this@QuestionBankActivity, R.color.text_sub))
            textSize = 13f
        })
        val edit = EditText(this).apply {
            setText(prefill)
            setTextColor(ContextCompat.getColor(this@QuestionBankActivity, R.color.text))
            background = ContextCompat.getDrawable(this@QuestionBankActivity, R.drawable.bg_input)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = dp(6); bottomMargin = dp(10)
            }
        }
        root.addView(edit)
        return edit
    }

    /**
     * Turns a grade code into a grade number and term for new questions. For codes other than the
     * two special ones, the second character gives the grade, defaulting to 1 when missing or not
     * a digit. A '2' as the fourth character selects 下, and anything else gives 上. For example, a
     * code with '3' second and '2' fourth yields 3 to 下.
     */
    private fun decodeGrade(code: String): Pair<Int, String> = when {
        // nursery maps to grade 0 with an empty term.
        code == Selections.NURSERY -> 0 to ""
        // The all code maps to grade 1, term 上.
        code == Selections.ALL -> 1 to "上"
        else -> (code.getOrNull(1)?.digitToIntOrNull() ?: 1) to
            if (code.getOrNull(3) == '2') "下" else "上"
    }

    /**
     * Option letter by position: 0 gives A and 3 gives D.
     */
    private fun letter(i: Int) = ('A' + i).toString()
    /**
     * Converts dp to pixels by screen density, truncating the result; at density 2.75, dp(16) is
     * 44.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
