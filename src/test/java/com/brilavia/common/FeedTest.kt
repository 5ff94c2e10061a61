package com.brilavia.common

import android.os.Looper
import com.brilavia.awesome4k.ScreenSaverApplication
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * A test of the app as it starts, with the feed stand-in served on a free local port.
 */
abstract class FeedTest {
    val app = RuntimeEnvironment.getApplication() as ScreenSaverApplication
    val settings = app.getModuleSettings()
    val thread: FileDownloadHandler = ReflectionHelpers.getField(FileDownloaderService, "fileDownloader")
    val server = FeedServer()

    @Before
    fun pointAtFeed() {
        EventBus.getDefault().removeAllStickyEvents()
        settings.xmlUrl = "${server.url}/wallpaper.xml"
        // As on a device, the download thread has prepared its looper before a screen asks for the feed.
        waitUntil { thread.handler != null }
    }

    @After
    fun stopFeed() {
        server.close()
        thread.quit()
        // Events that the thread posts to the main looper are handed out before Robolectric
        // clears that looper for the next test.
        thread.join()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Runs the main looper until [condition] holds, for ten seconds at the most. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("timed out", condition())
}
