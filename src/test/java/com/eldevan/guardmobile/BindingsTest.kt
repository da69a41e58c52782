/*
 * Checks that each of the four screens shows a view tree its generated binding class can bind.
 * Every activity is built through full setup, and each binding is also inflated on its own to
 * check that its root is a ScrollView. Then bind runs on the view each activity actually set as
 * content, and bind throws when any id the binding expects is missing.
 */
package com.eldevan.guardmobile

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ScrollView
import com.eldevan.guardmobile.databinding.ActivityActivateBinding
import com.eldevan.guardmobile.databinding.ActivityBankBinding
import com.eldevan.guardmobile.databinding.ActivityLockBinding
import com.eldevan.guardmobile.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 22: every shipped layout inflates in its activity and binds with its binding class. */
@RunWith(RobolectricTestRunner::class)
class BindingsTest {

    @Test
    fun shippedLayoutsBindWithEveryId() {
        // grantLicence makes LicenseManager.isUsable true, as LicenseTest checks, so MainActivity
        // is set up with a usable licence.
        grantLicence()
        val screens = listOf(MainActivity::class.java, QuestionBankActivity::class.java, LockActivity::class.java, ActivateActivity::class.java)
            .map { Robolectric.buildActivity(it).setup().get() }
        val main = screens[0]
        val inflater = LayoutInflater.from(main)
        val roots = listOf(
            ActivityMainBinding.inflate(inflater).root,
            ActivityBankBinding.inflate(inflater).root,
            ActivityLockBinding.inflate(inflater).root,
            ActivityActivateBinding.inflate(inflater).root,
        )
        assertTrue(roots.all { it is ScrollView })
        // The first child of android.R.id.content is the root each activity passed to
        // setContentView.
        val shown = screens.map { it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) }
        assertEquals(main.getString(R.string.start_guard), ActivityMainBinding.bind(shown[0]).startServiceBtn.text.toString())
        ActivityBankBinding.bind(shown[1])
        ActivityLockBinding.bind(shown[2])
        ActivityActivateBinding.bind(shown[3])
    }
}
