/*
 * Runs SettingsActivity against the served feed. The category list is built from the feed's
 * categories, the interval list from ModuleSettings, and a clock switch is added. Changes are
 * written to the default shared preferences under their keys and survive a new activity. Quiz mode
 * hides the interval, a failed download leaves no settings fragment, and opening a subscreen sets
 * the title, which navigating up restores.
 */
package com.brilavia.awesome4k

import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.brilavia.common.FeedTest
import com.brilavia.common.waitUntil
import com.brilavia.common.FileDownloadHandler
import com.brilavia.common.events.DownloadComplete
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : FeedTest() {
    private val controller = Robolectric.buildActivity(SettingsActivity::class.java)

    @After
    fun closeActivity() = controller.close()

    /**
     * setup runs create through resume. The preference fragment only appears once the feed has
     * arrived, hence the wait. A second controller can be passed to open another activity.
     */
    private fun openScreen(controller: ActivityController<SettingsActivity> = this.controller): PreferenceFragmentCompat {
        val activity = controller.setup().get()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.settings) != null }
        return activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    @Test
    fun feedBuildsCategoriesIntervalAndClockStoredUnderTheirKeys() {
        // Serving the category in lower case lets the test tell the raw value "sea" apart from the
        // label "Sea" shown for it.
        server.replaced["/wallpaper.xml"] = File("stubs/feed/wallpaper.xml").readText().replace("<cat>Sea</cat>", "<cat>sea</cat>")
        val screen = openScreen()
        val categories = screen.findPreference<MultiSelectListPreference>(app.getString(R.string.key_scroll_category))!!
        assertEquals(setOf("Nature", "City", "sea"), categories.entryValues.map { it.toString() }.toSet())
        // With none chosen yet, every category starts selected under its raw name, not its label.
        assertEquals(setOf("Nature", "City", "sea"), categories.values)
        assertEquals("Sea", categories.entries[categories.findIndexOfValue("sea")])
        val interval = screen.findPreference<ListPreference>(app.getString(R.string.key_scroll_time))!!
        // The interval list takes its labels and stored values from ModuleSettings, and its
        // starting value is defaultTimeOut.
        assertArrayEquals(settings.timeOutOptions, interval.entries)
        assertArrayEquals(settings.timeOutValues, interval.entryValues)
        assertEquals(settings.defaultTimeOut, interval.value)
        // The interval shows because quizMode is false unless a test sets it.
        assertTrue(interval.isVisible)
        val clock = screen.findPreference<SwitchPreferenceCompat>(app.getString(R.string.key_show_time))!!

        // Setting a preference's value persists it, which the reads from the shared preferences
        // below confirm.
        categories.values = setOf("sea")
        interval.value = "60000"
        clock.isChecked = false
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals(setOf("sea"), prefs.getStringSet(app.getString(R.string.key_scroll_category), null))
        assertEquals("60000", prefs.getString(app.getString(R.string.key_scroll_time), null))
        assertFalse(prefs.getBoolean(app.getString(R.string.key_show_time), true))

        // The chosen interval is still chosen when the screen is left and opened again.
        controller.pause().stop()
        // A fresh activity builds a new fragment, whose interval can only come from the stored
        // preferences.
        val again = Robolectric.buildActivity(SettingsActivity::class.java)
        assertEquals("60000", openScreen(again).findPreference<ListPreference>(app.getString(R.string.key_scroll_time))!!.value)
        again.close()
        assertEquals("60000", prefs.getString(app.getString(R.string.key_scroll_time), null))
    }

    @Test
    fun quizModeHidesInterval() {
        // settings is the application's own ModuleSettings, so the flag set here is the one the
        // screen reads.
        settings.quizMode = true
        val screen = openScreen()
        assertFalse(screen.findPreference<ListPreference>(app.getString(R.string.key_scroll_time))!!.isVisible)
    }

    @Test
    fun failedDownloadBuildsNoScreen() {
        // Closing the server before the activity starts makes its download fail.
        server.close()
        val activity = controller.setup().get()
        // The retry is asked for just before the failed download posts its DownloadComplete.
        waitUntil { thread.handler!!.hasMessages(FileDownloadHandler.DOWNLOAD_FILE) }
        // Gives the download thread time to post its DownloadComplete after queuing the retry.
        Thread.sleep(200)
        // After the failed download, no sticky DownloadComplete is left stored.
        waitUntil { EventBus.getDefault().getStickyEvent(DownloadComplete::class.java) == null }
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.settings))
    }

    @Test
    fun subscreenOpensWithItsTitleAndUpBringsSettingsBack() {
        val screen = openScreen()
        val activity = controller.get()
        // A row set up the way a subscreen entry is, naming SettingsFragment as the fragment to
        // open.
        val pref = Preference(activity).apply {
            title = "Categories"
            fragment = SettingsActivity.SettingsFragment::class.java.name
        }
        // The activity handles the request itself and puts the new fragment on the back stack.
        assertTrue(activity.onPreferenceStartFragment(screen, pref))
        // Runs the queued fragment transaction now, so the title and back stack can be checked.
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals("Categories", activity.title)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)

        // Navigating up pops the subscreen, and the title returns to the settings title.
        assertTrue(activity.onSupportNavigateUp())
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(app.getString(R.string.pref_title_settings), activity.title)
    }
}
