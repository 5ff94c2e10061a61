/*
 * Subscribes the test to EventBus and calls FileDownloaderService against the served feed. It
 * checks the order of DownloadStarted and DownloadComplete and the grouping of images by category.
 * It also checks the cache files in filesDir and the retry queued after an unreachable feed. Empty
 * or non-XML bodies give a null list and leave the cached feed usable.
 */
package com.brilavia.common

import com.brilavia.common.events.DownloadComplete
import com.brilavia.common.events.DownloadStarted
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FileDownloaderServiceTest : FeedTest() {
    /**
     * Subscribers may run on the download thread, so events go into a thread-safe queue that the
     * test reads.
     */
    private val events = LinkedBlockingQueue<Any>()

    @Subscribe
    fun onStarted(event: DownloadStarted) {
        events.add(event)
    }

    @Subscribe
    fun onComplete(event: DownloadComplete) {
        events.add(event)
    }

    /**
     * Waits up to ten seconds for an event; if none comes, the !! fails the test.
     */
    private fun next(): Any = events.poll(10, TimeUnit.SECONDS)!!

    /**
     * Skips any DownloadStarted, for calls that may or may not post one before completing.
     */
    private fun complete(): DownloadComplete {
        var event = next()
        while (event is DownloadStarted) event = next()
        return event as DownloadComplete
    }

    @Before
    fun register() {
        // The superclass @Before runs first and clears sticky events, so registering here delivers
        // no stale DownloadComplete.
        EventBus.getDefault().register(this)
    }

    @After
    fun unregister() {
        EventBus.getDefault().unregister(this)
    }

    @Test
    fun downloadPostsGroupedFeedAndCachesIt() {
        FileDownloaderService.downloadFile()
        assertTrue(next() is DownloadStarted)
        val event = next() as DownloadComplete
        assertFalse(event.error)
        val list = event.list!!
        assertEquals(setOf("Nature", "City", "Sea"), list.keys)
        // City holds images 3 and 4, in feed order.
        assertEquals(listOf(3, 4), list["City"]!!.map { it.id })
        val first = list["Nature"]!![0]
        assertEquals("${server.url}/images/nature1.png", first.url)
        assertEquals("Dark green", first.quizText)
        assertTrue(File(settings.filesDir, FileDownloader.fileName).exists())
        // After a download the feed is kept under fileName, and the temporary file no longer
        // exists.
        assertFalse(File(settings.filesDir, FileDownloader.fileNameTemp).exists())
        // Within 30 minutes the cached file is parsed: the server is gone and the feed still comes.
        server.close()
        // The first download set downloadDate, so this call reads the cached file instead of the
        // server.
        FileDownloaderService.downloadFile()
        val cached = complete()
        assertFalse(cached.error)
        assertEquals(setOf("Nature", "City", "Sea"), cached.list!!.keys)
    }

    @Test
    fun unreachableFeedPostsErrorAndRetries() {
        server.close()
        FileDownloaderService.downloadFile()
        val event = complete()
        assertTrue(event.error)
        assertNull(event.list)
        // A failed download leaves downloadDate at 0, so the next call downloads again.
        assertEquals(0L, settings.downloadDate)
        // The handler has a DOWNLOAD_FILE message waiting, which is the retry.
        assertTrue(thread.handler!!.hasMessages(FileDownloadHandler.DOWNLOAD_FILE))
    }

    @Test
    fun feedWithoutItemsOrNotXmlGivesNullListAndKeepsTheCache() {
        FileDownloaderService.downloadFile()
        assertEquals(3, complete().list!!.size)
        for (body in listOf("<items></items>", "not xml <<<")) {
            server.replaced["/wallpaper.xml"] = body
            // Resetting downloadDate to 0 makes the call download the new body instead of parsing
            // the cache.
            settings.downloadDate = 0
            FileDownloaderService.downloadFile()
            val event = complete()
            // The body arrived, so this is not an error; there is simply nothing to show.
            assertFalse(event.error)
            assertNull(body, event.list)
        }
        // The cached file still gives three categories, so neither body replaced it.
        FileDownloaderService.parseFile()
        assertEquals(3, complete().list!!.size)
    }

    @Test
    fun parseWithoutCacheGivesNullThenDownload() {
        // With nothing cached, parsing posts a null list without error, and a download follows
        // that brings the feed.
        FileDownloaderService.parseFile()
        val cached = complete()
        assertFalse(cached.error)
        assertNull(cached.list)
        assertEquals(3, complete().list!!.size)
    }
}
