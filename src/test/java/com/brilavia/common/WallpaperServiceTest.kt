/*
 * Starts WallpaperService as the system starts a dream, after the test has stored its preferences.
 * It then watches two things: the image paths requested from the feed server, and the UpdateImage
 * events posted for each image shown. The tests check that only the chosen category is shown and
 * that images change at each interval. They also check that failing images are dropped, that quiz
 * mode shows the loaded image's title, and that the clock can be hidden.
 */
package com.brilavia.common

import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextClock
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.android.internal.policy.PhoneWindow
import com.brilavia.awesome4k.R
import com.brilavia.common.events.UpdateImage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class WallpaperServiceTest : FeedTest() {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Set only by startDream, so stopDream checks that it is initialized first.
     */
    private lateinit var dream: WallpaperService
    /**
     * UpdateImage may be posted from another thread, so the count is atomic.
     */
    private val shown = AtomicInteger()

    @Subscribe
    fun onImageShown(event: UpdateImage) {
        shown.incrementAndGet()
    }

    /** Does the system's part in starting a dream: its window, then the attach. */
    private fun startDream(): WallpaperService {
        dream = Robolectric.buildService(WallpaperService::class.java).create().get()
        val windowManager = dream.getSystemService(WindowManager::class.java)
        val window = PhoneWindow(dream)
        window.setWindowManager(windowManager, null, null)
        // DreamService looks its views up through this field, which the system sets. Setting it
        // here lets findViewById work.
        ReflectionHelpers.setField(dream, "mWindow", window)
        // Adding the decor view attaches the window's views, as happens before the system calls
        // onAttachedToWindow.
        windowManager.addView(window.decorView, window.attributes)
        dream.onAttachedToWindow()
        return dream
    }

    @After
    fun stopDream() {
        // The first test calls stopDream itself. The registration check keeps the @After call from
        // stopping the dream a second time.
        if (::dream.isInitialized && EventBus.getDefault().isRegistered(dream)) {
            dream.onDreamingStopped()
            dream.onDetachedFromWindow()
        }
    }

    /**
     * The server thread adds to requests, so reads lock on the same list. Repeated paths collapse
     * into a set.
     */
    private fun imagesRequested() = synchronized(server.requests) { server.requests.filter { it.startsWith("/images/") }.toSet() }

    @Test
    fun showsOnlyImagesOfTheChosenCategoryOneAfterAnother() {
        // A 100 ms interval lets several image changes happen within the wait.
        prefs.edit().putStringSet(app.getString(R.string.key_scroll_category), setOf("Sea"))
            .putString(app.getString(R.string.key_scroll_time), "100").commit()
        val dream = startDream()
        val image = dream.findViewById<ImageView>(R.id.screensaverImage)
        // The quiz text stays hidden because quizMode is false here.
        assertEquals(View.GONE, dream.findViewById<View>(R.id.quizText).visibility)
        assertEquals(settings.dateFormat, dream.findViewById<TextClock>(R.id.date).format24Hour)
        waitUntil { image.drawable != null }

        // Registering after the first image has shown means only later changes are counted.
        EventBus.getDefault().register(this)
        // The images are cached after their first load and still change at every interval.
        waitUntil { shown.get() >= 6 && imagesRequested().size >= 2 }
        // Across six or more changes, only the two Sea images were ever requested.
        assertEquals(setOf("/images/sea1.png", "/images/sea2.png"), imagesRequested())

        stopDream()
        val count = shown.get()
        // Three intervals pass after stopping, and the count must not move.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        EventBus.getDefault().unregister(this)
        assertEquals(count, shown.get())
    }

    /** Starts the dream on the Sea category, every 100 ms, with the images named [failing]* missing. */
    private fun startSeaDreamWithMissing(failing: String): WallpaperService {
        prefs.edit().putStringSet(app.getString(R.string.key_scroll_category), setOf("Sea"))
            .putString(app.getString(R.string.key_scroll_time), "100").commit()
        // Renames the paths that start with the given prefix. "sea1" turns sea1.png into
        // missing.png, and "sea" turns both Sea images into missing1.png and missing2.png. The
        // server answers these paths with 404 when no such file exists.
        server.replaced["/wallpaper.xml"] = File("stubs/feed/wallpaper.xml").readText()
            .replace("images/$failing", "images/missing")
        return startDream()
    }

    private fun missingRequests() = synchronized(server.requests) { server.requests.count { it.startsWith("/images/missing") } }

    @Test
    fun failingImageIsDroppedAndAnotherStillShows() {
        val dream = startSeaDreamWithMissing("sea1")
        waitUntil { "/images/sea2.png" in imagesRequested() && "/images/missing.png" in imagesRequested() }
        // Ten more intervals: the dropped image is not asked for again, the other one still shows.
        Thread.sleep(1000)
        // The remaining Sea image is still shown, with the progress view gone.
        waitUntil {
            dream.findViewById<View>(R.id.progress).visibility == View.GONE &&
                dream.findViewById<ImageView>(R.id.screensaverImage).drawable != null
        }
        // The missing image was asked for once only, so it was dropped after it failed.
        assertEquals(1, missingRequests())
    }

    @Test
    fun everyImageFailingEndsTheCycleWithoutACrash() {
        startSeaDreamWithMissing("sea")
        waitUntil { imagesRequested() == setOf("/images/missing1.png", "/images/missing2.png") }
        // Five more intervals pass with no image left to show. The test ends without a crash.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        // Each missing image was asked for only once.
        assertEquals(2, missingRequests())
    }

    @Test
    fun quizModeShowsTheTitleOfTheLoadedImage() {
        settings.quizMode = true
        // No interval is stored, so the dream uses the default one.
        prefs.edit().putStringSet(app.getString(R.string.key_scroll_category), setOf("City")).commit()
        val dream = startDream()
        val quizText = dream.findViewById<TextView>(R.id.quizText)
        waitUntil { quizText.visibility == View.VISIBLE && quizText.text.isNotEmpty() }
        val titles = mapOf("/images/city1.png" to "Dark grey", "/images/city2.png" to "Light grey")
        // Only one City image has been requested, and the quiz text is that image's title: "Dark
        // grey" for city1, "Light grey" for city2.
        assertEquals(imagesRequested().map { titles[it] }, listOf(quizText.text.toString()))
    }

    @Test
    fun clockHiddenWhenOff() {
        // Turning off the show-time preference hides both the date and the clock.
        prefs.edit().putBoolean(app.getString(R.string.key_show_time), false).commit()
        val dream = startDream()
        assertEquals(View.GONE, dream.findViewById<View>(R.id.date).visibility)
        assertEquals(View.GONE, dream.findViewById<View>(R.id.clock).visibility)
    }
}
