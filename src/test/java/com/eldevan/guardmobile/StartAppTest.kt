/*
 * Opens MainActivity the way the launcher does. Without a licence it hands off to
 * ActivateActivity. With a licence and stored settings it stays on the home screen and fills its
 * form from Prefs.
 */
package com.eldevan.guardmobile

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1, and the README's start command: the launcher activity as a user opens it. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {

    @Test
    fun launcherWithoutLicenceMovesOnToActivation() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ActivateActivity::class.java.name, next.component!!.className)
        // The activate screen is built from the intent MainActivity started. It prints the title
        // and each TextView's text, or its hint when the text is empty, and must show a button
        // labelled 激活.
        val screen = Robolectric.buildActivity(ActivateActivity::class.java, next).setup().get()
        val shown = screen.window.decorView.all(TextView::class.java)
            .map { "${it.javaClass.simpleName}: ${it.text.ifEmpty { it.hint ?: "" }}" }
        println("== ${screen.title}\n" + shown.joinToString("\n"))
        assertTrue(shown.contains("AppCompatButton: 激活"))
    }

    @Test
    fun launcherWithLicenceLoadsTheFormFromPrefs() {
        grantLicence()
        Prefs.setThresholdMinutes(app, 25)
        Prefs.setSelectedSelection(app, "g2s2")
        Prefs.setSubjectEnabled(app, Subjects.MATH, false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A null here means MainActivity stayed on the home screen rather than handing off.
        assertEquals(null, shadowOf(main).nextStartedActivity)
        assertEquals("25", main.findViewById<TextView>(R.id.minutesInput).text.toString())
        // The spinner is expected at positionOf("g2s2"), so the code stored in Prefs selects the
        // matching spinner position.
        assertEquals(Selections.positionOf("g2s2"), main.findViewById<android.widget.Spinner>(R.id.gradeSpinner).selectedItemPosition)
        assertEquals(false, main.findViewById<android.widget.CheckBox>(R.id.cbMath).isChecked)
        // The bound count of 2 comes from grantLicence.
        assertTrue(main.findViewById<TextView>(R.id.statusText).text.contains("已激活（绑定 2/5 台）"))
    }
}
