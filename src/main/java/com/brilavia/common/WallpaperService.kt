/*
 * Runs a screensaver dream that cycles through randomly picked images from a downloaded,
 * category-filtered list, with an optional clock and quiz captions. On attach it shows a default
 * image and asks the downloader to parse its file. The first DownloadComplete event fills
 * imagesList and starts the cycle. Each step starts on a one-shot Timer and passes through
 * mHandler onto the main thread into a Glide load. A successful load cross-fades the image in
 * through an UpdateImage event and arms the next timer; a failed load drops the URL and arms the
 * timer anyway. nextImageUrl, nextTitle and prevTitle carry the pending pick and captions between
 * these steps, and a 25-second quiz timer restarts the scroll interval after each shown image.
 */
package com.brilavia.common

import android.graphics.drawable.Drawable
import android.content.SharedPreferences
import android.os.Handler
import android.service.dreams.DreamService
import android.view.View
import android.widget.ImageView
import android.widget.TextClock
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.brilavia.common.events.DownloadComplete
import com.brilavia.common.events.UpdateImage
import com.brilavia.common.model.ImageItem
import com.brilavia.common.model.ModuleSettings
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.request.transition.Transition
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WallpaperService : DreamService() {

    /**
     * Images from the chosen categories; it grows with each DownloadComplete event and shrinks
     * when a URL fails to load.
     */
    private var imagesList = ArrayList<ImageItem>()
    /**
     * URL picked for the next step; null means nothing is pending, and getNextImageUrl only picks
     * while it is null.
     */
    private var nextImageUrl: String? = null
    private var nextTitle: String = ""
    /**
     * Quiz text of the image on screen, copied from nextTitle when its load succeeds; it is
     * cleared on load failure or quiz timeout.
     */
    private var prevTitle: String = ""
    private var settings: ModuleSettings? = null
    private var categorySet: HashSet<String>? = null
    /**
     * Set by the first DownloadComplete so that later events only add images and never start a
     * second cycle.
     */
    private var isRunning: Boolean = false
    private var quizTimer: Timer? = null
    private var mBackgroundTimer: Timer? = null
    private var prevDrawable: Drawable? = null
    /**
     * The no-arg Handler binds to the looper of the thread that constructs the service, so Timer
     * threads post through it to reach the views; once it is nulled, every `?.post` is silently
     * dropped.
     */
    private var mHandler: Handler? = Handler()
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var drawableCrossFadeFactory: DrawableCrossFadeFactory

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        settings = (application as ApplicationInterface).getModuleSettings()

        settings!!.logger?.logDebug(
            WallpaperService::class.java.simpleName,
            "Registering EventBus"
        )

        // Registration comes before parseFile is requested, so a DownloadComplete posted in
        // response can reach onListParsed.
        EventBus.getDefault().register(this)

        // Interactive means touches reach the views instead of ending the dream; fullscreen hides
        // the system bars.
        isInteractive = true
        isFullscreen = true
        setContentView(R.layout.daydream_layout)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The stored set, or an empty one when nothing is stored; empty means onListParsed applies
        // no category filter.
        categorySet = sharedPreferences.getStringSet(
            getString(R.string.key_scroll_category),
            HashSet<String>()
        ) as HashSet<String>?

        drawableCrossFadeFactory =
            DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true).build()

        // Both formats are set alike so the date reads the same under 12- and 24-hour settings.
        findViewById<TextClock>(R.id.date).format12Hour = settings!!.getDateFormat()
        findViewById<TextClock>(R.id.date).format24Hour = settings!!.getDateFormat()

        // Shown until the first downloaded image; a nonzero value is loaded as a drawable
        // resource, otherwise the default URL is loaded.
        if (settings!!.getDefaultDrawable() != 0) {
            Glide.with(findViewById<ImageView>(R.id.screensaverImage))
                .load(settings!!.getDefaultDrawable())
                .into(findViewById<ImageView>(R.id.screensaverImage))
        } else {
            Glide.with(findViewById<ImageView>(R.id.screensaverImage))
                .load(settings!!.getDefaultUrl())
                .into(findViewById<ImageView>(R.id.screensaverImage))
        }
        settings!!.logger?.logDebug(
            WallpaperService::class.java.simpleName,
            "Requesting FileParse operation"
        )

        FileDownloaderService.parseFile()

        // Date and clock stay visible unless key_show_time is stored as false.
        if (!sharedPreferences.getBoolean(
                getString(R.string.key_show_time),
                true
            )
        ) {
            findViewById<View>(R.id.date).visibility = View.GONE
            findViewById<View>(R.id.clock).visibility = View.GONE
        }

        findViewById<View>(R.id.quizText).visibility =
            if (settings!!.isQuizMode()) View.VISIBLE else View.GONE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        settings!!.logger?.logDebug(
            WallpaperService::class.java.simpleName,
            "Unregistering EventBus"
        )
        EventBus.getDefault().unregister(this)
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null
    }

    override fun onDreamingStopped() {
        super.onDreamingStopped()
        // Cancelling the timers stops further steps, and nulling mHandler drops any task that
        // still fires.
        mBackgroundTimer?.cancel()
        quizTimer?.cancel()
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null
    }


    /**
     * Runs on the Timer thread, so it only posts ScreenSaverTaskRunnable to the main thread;
     * onListParsed also calls run() directly, which likewise only posts.
     */
    inner class UpdateScreenSaverTask : TimerTask() {
        override fun run() {
            settings!!.logger?.logDebug(
                WallpaperService::class.java.simpleName,
                "UpdateScreenSaverTask hit"
            )

            mHandler?.post(ScreenSaverTaskRunnable(this@UpdateScreenSaverTask))
        }
    }

    /**
     * Picks the next image first, so a cached load can start at once, then replaces any earlier
     * Timer so only one step is pending; schedule(task, delay) fires once, and the following load
     * result or quiz timeout arms the next one.
     */
    private fun startBackgroundTimer() {
        settings!!.logger?.logDebug(
            WallpaperService::class.java.simpleName,
            "startBackgroundTimer()"
        )
        // init image
        getNextImageUrl()

        if (mBackgroundTimer != null) {
            mBackgroundTimer!!.cancel()
        }

        mBackgroundTimer = Timer()

        // Stored as a string of milliseconds, defaulting to 30000 (30 s); a non-numeric value
        // makes toLong throw.
        val intervalInMs =
            (sharedPreferences.getString(getString(R.string.key_scroll_time), "30000"))!!.toLong()
        mBackgroundTimer?.schedule(
            UpdateScreenSaverTask(),
            intervalInMs
        )
    }


    private fun getNextImageUrl() {
        // A pick still waiting to be shown is kept rather than replaced.
        // With no images (none in the chosen categories, or every one failed) nothing is picked.
        if (nextImageUrl == null && imagesList.isNotEmpty()) {
            // Random.nextInt(0, size) returns 0 until size, for example 0 to 4 for five images, so
            // the index is always in range.
            val random = Math.abs(Random.nextInt(0, imagesList.size))
            imagesList[random].let {
                nextImageUrl = it.url
                nextTitle = it.quizText
            }

        }
        settings!!.logger?.logDebug(
            WallpaperService::class.java.simpleName,
            "Next image url to load = $nextImageUrl"
        )
    }


    private fun updateBackground(imageUrl: String) {
        if (window == null) {
            // Window is already detached, nothing to load into
            return
        }
        Glide.with(findViewById<ImageView>(R.id.screensaverImage))
            .load(imageUrl)
            .addListener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    settings!!.logger?.logError(
                        WallpaperService::class.java.simpleName,
                        "Failed to load url $model, removing it from the list"
                    )
                    // model is the URL string passed to load, so this matches by url; only the
                    // first match is removed, so a URL added twice stays once.
                    val index = imagesList.indexOfFirst { it.url.equals(model) }

                    if (index != -1)
                        imagesList.removeAt(index)

                    // Returning false lets Glide go on to the target's onLoadFailed below, which
                    // keeps the cycle going.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {

                    // Returning false lets the target below still receive the drawable.
                    return false
                }
            })
            .into(
                object : CustomTarget<Drawable>() {
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        // Clearing the caption keeps a stale title off screen; the timer's
                        // getNextImageUrl then picks from the shrunken list.
                        prevTitle = ""
                        startBackgroundTimer()
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        // Kept for updateImage, which cross-fades it into the ImageView; mutate
                        // gives it state not shared with other drawables from the same resource.
                        prevDrawable = resource.mutate()
                        prevTitle = nextTitle
                        nextTitle = ""
                        // ImageReadyRunnable is queued, while UpdateImage is delivered
                        // synchronously during post, so updateImage runs first and the caption
                        // appears afterwards.
                        mHandler?.post(ImageReadyRunnable(this))
                        EventBus.getDefault().post(UpdateImage())
                        startBackgroundTimer()
                    }
                }
            )
    }


    // Handled on the main thread, which also picks and removes images, as the downloader posts
    // from its own thread.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onListParsed(event: DownloadComplete) {
        settings!!.logger?.logDebug(
            WallpaperService::class.java.simpleName,
            "Download complete event received," +
                    "listSize = ${event.list?.size}"
        )
        // A null list ignores the event entirely.
        event.list?.let { map ->
            categorySet?.let { set ->
                var keyList = map.keys.toList()
                // An empty category set keeps every key.
                if (set.isNotEmpty())
                    keyList = keyList.filter { set.contains(it) }
                
                keyList.forEach {
                    // Keys come from the map itself, so the lookup finds them; nothing clears
                    // imagesList, so each event appends.
                    imagesList.addAll(map[it]!!)
                }

                settings!!.logger?.logDebug(
                    WallpaperService::class.java.simpleName,
                    "Added images from ${keyList.size} categories " +
                            ": ${imagesList.size} images"
                )
            }

            if (isRunning)
                return

            isRunning = true

            getNextImageUrl()

            // Posts the first step, which then runs on a later pass of the main loop.
            UpdateScreenSaverTask().run()
        }

    }

    /**
     * Default POSTING mode runs this in the poster's thread, here the Glide target's
     * onResourceReady on the main thread.
     */
    @Subscribe
    fun updateImage(event: UpdateImage) {
        settings!!.logger?.logDebug(
            WallpaperService::class.java.simpleName,
            "Update image event received"
        )
        findViewById<View>(R.id.progress).visibility = View.GONE

        Glide.with(this)
            .load(prevDrawable)
            .centerCrop()
            .transition(DrawableTransitionOptions.withCrossFade(drawableCrossFadeFactory))
            .into(findViewById<ImageView>(R.id.screensaverImage))

        // The previous quiz timeout is cancelled so only one is pending, 25000 ms after the latest
        // image.
        quizTimer?.cancel()
        quizTimer = Timer()

        quizTimer?.schedule(object : TimerTask() {
            override fun run() {
                mHandler?.post(QuizTimeoutRunnable(this))
            }
        },25000)

    }

    private inner class ScreenSaverTaskRunnable(private val updateScreenSaverTask: UpdateScreenSaverTask) :
        Runnable {
        override fun run() {
            // With a pending URL it loads it; with none it tries to pick one and retries.
            nextImageUrl?.let { url ->
                findViewById<View>(R.id.progress).visibility = View.VISIBLE
                findViewById<View>(R.id.quizText).visibility = View.GONE

                // Cleared before the load, which may pick the next image at once (from the
                // cache), so the next getNextImageUrl() draws a fresh image.
                nextImageUrl = null
                updateBackground(url)
            } ?: update() // Immediately get the next image dont wait
        }

        /**
         * A successful pick calls the task's run(), which posts a new runnable rather than
         * recursing here.
         */
        private fun update() {
            getNextImageUrl()
            // With no image left to pick, the cycle ends here.
            if (nextImageUrl != null) updateScreenSaverTask.run()
        }
    }

    private inner class QuizTimeoutRunnable(private val timerTask: TimerTask) :
        Runnable {
        override fun run() {
            timerTask.cancel()
            // Cancelling the Timer too ends its thread.
            quizTimer?.cancel()
            quizTimer = null
            update()
        }

        /**
         * Restarts the scroll interval from the timeout, replacing the timer armed when the image
         * became ready.
         */
        private fun update() {
            prevTitle = ""
            startBackgroundTimer()
        }
    }

    private inner class ImageReadyRunnable(private val listener: CustomTarget<Drawable>) :
        Runnable {
        override fun run() {
            findViewById<View>(R.id.progress).visibility = View.GONE

            val quizText = findViewById<TextView>(R.id.quizText)
            // The caption shows only in quiz mode and only when the displayed image had quiz text.
            if (settings!!.isQuizMode() && prevTitle.isNotEmpty()) {
                quizText.text = prevTitle
                quizText.visibility = View.VISIBLE
            } else {
                quizText.visibility = View.GONE
            }
        }
    }
}
