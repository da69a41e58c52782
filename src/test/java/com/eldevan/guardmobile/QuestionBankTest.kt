/*
 * Tests QuestionBankActivity and the QuestionBank, Selections and Question rules it depends on.
 * The UI tests build the screen behind a licence and change its spinner, buttons and editor
 * dialog. They call idleMain so spinner callbacks and dialogs take effect, then read the count
 * text and the card list. The other tests call QuestionBank and Selections directly: JSON parsing,
 * random pick against count, and how selection codes, spinner positions and labels map to each
 * other.
 */
package com.eldevan.guardmobile

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 15 to 17, and the bank and range rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class QuestionBankTest {

    private fun bank(): QuestionBankActivity {
        grantLicence()
        return Robolectric.buildActivity(QuestionBankActivity::class.java).setup().get()
    }

    private fun QuestionBankActivity.count() = findViewById<TextView>(R.id.countText).text.toString()
    private fun QuestionBankActivity.cards() = findViewById<LinearLayout>(R.id.listBox)
    /**
     * Finds, inside the given card, the button whose text equals the given string resource.
     */
    private fun QuestionBankActivity.cardButton(card: Int, label: Int) =
        cards().getChildAt(card).all(Button::class.java).first { it.text == getString(label) }

    /** Fills the editor dialog: question, four options, the answer field position and the explanation. */
    private fun fillEditor(text: String, options: List<String>, answer: Int?, explain: String = "") {
        val view = latestDialog().window!!.decorView
        // The editor's fields are taken in view order: question text, four options, then the
        // explanation. That is why the options are padded with blanks up to four.
        val fields = view.all(EditText::class.java)
        (listOf(text) + options + List(4 - options.size) { "" } + explain).forEachIndexed { i, s -> fields[i].setText(s) }
        // The answer is picked by checking the radio button whose id equals answer, and a null
        // answer leaves every button unchecked.
        view.all(RadioButton::class.java).forEach { it.isChecked = it.id == answer }
        answerDialog(null)
    }

    @Test
    fun browsesByRangeAndSubjectWithAnswersMarked() {
        val screen = bank()
        // At first the list shows one question. Spinner position 1 is "nursery", where both
        // subjects together give two questions and English alone gives one.
        assertEquals("共 1 道题", screen.count())
        screen.findViewById<Spinner>(R.id.spinnerGrade).setSelection(1)
        idleMain()
        assertEquals("共 2 道题", screen.count())
        val texts = screen.cards().getChildAt(0).all(TextView::class.java).map { it.text.toString() }
        // The correct option is marked with a leading "✓ ", and the explanation follows the four
        // options.
        assertEquals(listOf("5 + 3 = ?", "A. 7", "✓ B. 8", "C. 9", "D. 6", "解析：5 再数 3 个是 8。"), texts.take(6))
        screen.click(R.id.btnEnglish)
        assertEquals("共 1 道题", screen.count())
        // Position 11 has no questions, so the list holds a single TextView with bank_empty.
        screen.findViewById<Spinner>(R.id.spinnerGrade).setSelection(11)
        idleMain()
        assertEquals("共 0 道题", screen.count())
        assertEquals(screen.getString(R.string.bank_empty), (screen.cards().getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun addEditAndDeleteAreSaved() {
        val screen = bank()
        val before = QuestionBank.questions(app).size
        screen.click(R.id.addBtn)
        // Blank options are dropped, and the answer moves with the options that remain. Options
        // "", "3", "4" with answer 2 are saved as ["3", "4"] with answer 1.
        fillEditor("2 + 2 = ?", listOf("", "3", "4"), answer = 2, explain = "两个二")
        val added = QuestionBank.questions(app).last()
        assertEquals(Question(0, "", Subjects.MATH, "2 + 2 = ?", listOf("3", "4"), 1, "两个二"), added)
        assertEquals("共 2 道题", screen.count())

        // Card 1 is the question just added. Editing it replaces the entry that is last in the
        // bank.
        screen.cardButton(1, R.string.bank_edit).performClick()
        idleMain()
        fillEditor("2 + 3 = ?", listOf("5", "6"), answer = 0)
        assertEquals(Question(0, "", Subjects.MATH, "2 + 3 = ?", listOf("5", "6"), 0, ""), QuestionBank.questions(app).last())

        screen.cardButton(1, R.string.bank_delete).performClick()
        idleMain()
        // The delete confirmation is accepted without typing anything.
        answerDialog(null)
        assertEquals(before, QuestionBank.questions(app).size)
        assertTrue(QuestionBank.questions(app).none { it.text == "2 + 3 = ?" })
    }

    @Test
    fun editorRefusesNoTextFewerThanTwoOptionsAndNoAnswer() {
        val screen = bank()
        val saved = QuestionBank.rawJson(app)
        // The four refusals are: text that is only a space, a single option, no answer, and an
        // answer on a blank option. The last case gets the no-answer message.
        val cases = listOf(
            Triple(" ", listOf("a", "b"), 0) to R.string.bank_input_text,
            Triple("q", listOf("a"), 0) to R.string.bank_input_option,
            Triple("q", listOf("a", "b"), null) to R.string.bank_input_answer,
            Triple("q", listOf("a", "b", ""), 2) to R.string.bank_input_answer,
        )
        cases.forEach { (input, message) ->
            screen.click(R.id.addBtn)
            fillEditor(input.first, input.second, input.third)
            assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // The stored JSON is unchanged, so none of the refused edits was saved.
        assertEquals(saved, QuestionBank.rawJson(app))
    }

    @Test
    fun parseSkipsEntriesWithTooFewOptionsOrABadAnswer() {
        // Parsing keeps only entries with at least two options and an answer inside them. Missing
        // grade, term and subject default to 0, "" and "".
        val json = """[
            {"grade":2,"term":"下","subject":"数学","text":"ok","options":["a","b"],"answer":1},
            {"text":"one option","options":["a"],"answer":0},
            {"text":"answer out of range","options":["a","b","c"],"answer":3},
            {"text":"defaults","options":["a","b"],"answer":0}
        ]"""
        assertEquals(
            listOf(Question(2, "下", "数学", "ok", listOf("a", "b"), 1), Question(0, "", "", "defaults", listOf("a", "b"), 0)),
            QuestionBank.parse(json),
        )
        // An entry without text is dropped, and input that is not JSON gives an empty list rather
        // than throwing.
        assertEquals(emptyList<Question>(), QuestionBank.parse("""[{"options":["a","b"],"answer":0}]"""))
        assertEquals(emptyList<Question>(), QuestionBank.parse("not json"))
    }

    @Test
    fun randomFallsBackToTheWholeBankButCountDoesNot() {
        // No English question matches g1s1 maths, so countBy returns 0 while random still picks
        // from the whole bank. An empty bank gives null.
        QuestionBank.save(app, listOf(Question(1, "上", Subjects.ENGLISH, "e", listOf("a", "b"), 0)))
        assertEquals(0, QuestionBank.countBy(app, "g1s1", setOf(Subjects.MATH)))
        assertEquals("e", QuestionBank.random(app, "g1s1", setOf(Subjects.MATH))!!.text)
        QuestionBank.saveRaw(app, "[]")
        assertNull(QuestionBank.random(app, "all", Subjects.ALL.toSet()))
    }

    @Test
    fun selectionCodesPositionsAndLabelsRoundTrip() {
        // positionOf undoes codeAt for every spinner position.
        Selections.labels.indices.forEach { p ->
            assertEquals(p, Selections.positionOf(Selections.codeAt(p)))
        }
        assertEquals(listOf("all", "nursery", "g1s1", "g1s2", "g6s2"), listOf(0, 1, 2, 3, 13).map(Selections::codeAt))
        assertEquals("三年级下册", Selections.labelOf("g3s2"))
        // An unknown code such as g9s1 gets the label 全部.
        assertEquals("全部", Selections.labelOf("g9s1"))
        val q = Question(3, "下", "", "t", listOf("a", "b"), 0)
        // A grade 3 question with term 下 matches g3s2 and "all", but not g3s1 or "nursery".
        assertEquals(listOf(true, false, false, true), listOf("g3s2", "g3s1", "nursery", "all").map { Selections.matches(q, it) })
    }
}
