/*
 * Checks that a bound BackMultiSelectPreference calls its back listener when its row is clicked
 * only if its title is "Back".
 */
package com.brilavia.common

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackMultiSelectPreferenceTest {

    @Test
    fun onlyTheBackRowCallsTheListener() {
        val context = RuntimeEnvironment.getApplication()
        // The count is shared across both rounds: it stays 0 after "Categories" and becomes 1
        // after "Back".
        var pressed = 0
        for ((title, expected) in listOf("Categories" to 0, "Back" to 1)) {
            val preference = BackMultiSelectPreference(context, Robolectric.buildAttributeSet().build())
            preference.setBackListener(object : BackMultiSelectPreference.onBackPressed {
                override fun onBackPressed() {
                    pressed++
                }
            })
            preference.title = title
            // Puts the preference in a screen, as in a settings hierarchy, before its row is
            // bound.
            PreferenceManager(context).createPreferenceScreen(context).addPreference(preference)
            // The FrameLayout only supplies layout parameters; the row is not attached to it.
            val row = LayoutInflater.from(context).inflate(preference.layoutResource, FrameLayout(context), false)
            // Binds the row as the list would, so that the click below goes through the
            // preference.
            preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row))
            row.performClick()
            // The title is the assertion message, so a failure names its round.
            assertEquals(title, expected, pressed)
        }
    }
}
