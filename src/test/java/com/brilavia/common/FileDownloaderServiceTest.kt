package com.brilavia.common

import com.brilavia.awesome4k.ScreenSaverApplication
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FileDownloaderServiceTest {
    private val settings = (RuntimeEnvironment.getApplication() as ScreenSaverApplication).getModuleSettings()
    private val thread: FileDownloadHandler = ReflectionHelpers.getField(FileDownloaderService, "fileDownloader")
    private val events = LinkedBlockingQueue<Any>()

    @Subscribe
    fun onStarted(event: DownloadStarted) {
        events.add(event)
    }

    @Subscribe
    fun onComplete(event: DownloadComplete) {
        events.add(event)
    }

    private fun next(): Any = events.poll(10, TimeUnit.SECONDS)!!

    private fun complete(): DownloadComplete {
        var event = next()
        while (event is DownloadStarted) event = next()
        return event as DownloadComplete
    }

    @Before
    fun setUp() {
        EventBus.getDefault().removeAllStickyEvents()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        thread.quit()
    }

    @Test
    fun downloadPostsGroupedFeedAndCachesIt() {
        FeedServer().use { server ->
            settings.xmlUrl = "${server.url}/wallpaper.xml"
            FileDownloaderService.downloadFile()
            assertTrue(next() is DownloadStarted)
            val event = next() as DownloadComplete
            assertFalse(event.error)
            val list = event.list!!
            assertEquals(setOf("Nature", "City", "Sea"), list.keys)
            assertEquals(listOf(3, 4), list["City"]!!.map { it.id })
            val first = list["Nature"]!![0]
            assertEquals("${server.url}/images/nature1.png", first.url)
            assertEquals("Dark green", first.quizText)
            assertTrue(File(settings.filesDir, FileDownloader.fileName).exists())
            assertFalse(File(settings.filesDir, FileDownloader.fileNameTemp).exists())
        }
        // Within 30 minutes the cached file is parsed: the server is gone and the feed still comes.
        FileDownloaderService.downloadFile()
        val cached = complete()
        assertFalse(cached.error)
        assertEquals(setOf("Nature", "City", "Sea"), cached.list!!.keys)
    }

    @Test
    fun unreachableFeedPostsErrorAndRetries() {
        val server = FeedServer()
        settings.xmlUrl = "${server.url}/wallpaper.xml"
        server.close()
        FileDownloaderService.downloadFile()
        val event = complete()
        assertTrue(event.error)
        assertNull(event.list)
        assertEquals(0L, settings.downloadDate)
        assertTrue(thread.handler!!.hasMessages(FileDownloadHandler.DOWNLOAD_FILE))
    }

    @Test
    fun feedWithoutItemsOrNotXmlGivesNullList() {
        for (body in listOf("<items></items>", "not xml <<<")) {
            FeedServer(mapOf("/wallpaper.xml" to body)).use { server ->
                settings.xmlUrl = "${server.url}/wallpaper.xml"
                settings.downloadDate = 0
                FileDownloaderService.downloadFile()
                val event = complete()
                assertFalse(event.error)
                assertNull(body, event.list)
            }
        }
    }

    @Test
    fun parseWithoutCacheGivesNullThenDownload() {
        File(settings.filesDir, FileDownloader.fileName).delete()
        FeedServer().use { server ->
            settings.xmlUrl = "${server.url}/wallpaper.xml"
            FileDownloaderService.parseFile()
            val cached = complete()
            assertFalse(cached.error)
            assertNull(cached.list)
            val downloaded = complete()
            assertEquals(3, downloaded.list!!.size)
        }
    }
}
