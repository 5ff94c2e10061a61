/*
 * Drives MainActivity through Robolectric against the feed that FeedTest serves on a local port.
 * The first test runs the whole lifecycle and waits for the progress view to go. It then checks
 * the settings views, the category cards and the settings button. The second test lets the feed
 * arrive before onResume. It then changes the stored preferences and pauses and resumes the
 * activity to read the summary lines again.
 */
package com.brilavia.awesome4k

import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.brilavia.common.FeedTest
import com.brilavia.common.waitUntil
import com.brilavia.common.events.DownloadComplete
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : FeedTest() {
    /**
     * JUnit builds a new test instance for each test, so each test drives its own activity, which
     * closeActivity closes.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * The store that the summary lines on this screen are read from.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun closeActivity() = controller.close()

    private fun text(id: Int) = controller.get().findViewById<TextView>(id).text.toString()

    /**
     * The summary is read again on resume. Idling the main looper half a second past the resume
     * lets work posted by it run before the text is read.
     */
    private fun shownAfterResume(id: Int): String {
        controller.pause().resume()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        return text(id)
    }

    @Test
    fun feedRevealsSettingsAndOneCardPerCategory() {
        val activity = controller.setup().get()
        // The progress view goes when the feed arrives, so the views below are only checked after
        // that.
        waitUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        for (id in listOf(R.id.settings, R.id.current_settings_title, R.id.current_settings, R.id.screensaver_cat, R.id.show_date_time)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals("Awesome 4K screensaver", text(R.id.current_settings_title))

        val list = activity.findViewById<RecyclerView>(R.id.category_list)
        waitUntil { list.childCount > 0 }
        val items = (list.adapter as MainActivity.CategoryAdapter).items!!
        // The served feed has two images in each of three categories, so each category gets one
        // item with a count of 2.
        assertEquals(setOf("Nature", "City", "Sea"), items.map { it.category }.toSet())
        assertEquals(listOf(2, 2, 2), items.map { it.count })
        // FeedServer rewrites the feed's localhost:8000 URLs to its own port, so the item's URL
        // points at the served image.
        assertEquals("${server.url}/images/city1.png", items.first { it.category == "City" }.url)
        val card = list.getChildAt(0)
        assertEquals(items[0].category, card.findViewById<TextView>(R.id.category_name).text.toString())
        // The card shows its item's count as text, here 2 as "2 images".
        assertEquals("2 images", card.findViewById<TextView>(R.id.category_count).text.toString())

        activity.findViewById<View>(R.id.settings).performClick()
        // The shadow records the intent that the settings button starts, without launching
        // SettingsActivity.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun feedBeforeResumeSummarizesChosenCategoriesOrAllAndTheClock() {
        // Only onCreate runs here, so the activity is not yet registered when the download
        // completes.
        controller.create()
        // The feed arrives before onResume registers the activity.
        waitUntil { EventBus.getDefault().getStickyEvent(DownloadComplete::class.java) != null }
        // When the activity registers, EventBus hands it the sticky DownloadComplete already
        // stored, so the screen still fills.
        val activity = controller.start().postCreate(null).resume().visible().get()
        waitUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // With no categories stored yet, the line says "All categories", and the clock preference
        // defaults to shown.
        assertEquals("Categories: All categories", text(R.id.screensaver_cat))
        assertEquals("Show clock: Yes", text(R.id.show_date_time))

        val category = app.getString(R.string.key_scroll_category)
        // commit writes synchronously, so the values are stored before the next resume reads them.
        prefs.edit().putStringSet(category, setOf("City", "Sea")).putBoolean(app.getString(R.string.key_show_time), false).commit()
        // The expected text follows the stored set's own iteration order, since a string set keeps
        // no fixed order.
        val chosen = prefs.getStringSet(category, null)!!.joinToString(", ")
        assertEquals("Categories: $chosen", shownAfterResume(R.id.screensaver_cat))
        assertEquals("Show clock: No", text(R.id.show_date_time))

        prefs.edit().putStringSet(category, setOf("City", "Sea", "Nature")).commit()
        // Choosing all three categories gives "All categories" rather than a list of names.
        assertEquals("Categories: All categories", shownAfterResume(R.id.screensaver_cat))
    }
}
