/*
 * Checks that starting the application fills ModuleSettings from the app's resources and starts
 * the download thread of FileDownloaderService. It also checks that a MainActivity that has only
 * been created shows its progress view and keeps the settings views hidden.
 */
package com.brilavia.awesome4k

import android.view.View
import com.brilavia.common.FileDownloadHandler
import com.brilavia.common.FileDownloaderService
import com.brilavia.common.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * This test does not extend FeedTest, so no feed server runs and xmlUrl keeps the value the
 * application set.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenSaverApplicationTest {

    @Test
    fun startFillsModuleSettingsAndLauncherOpensOnProgress() {
        val app = RuntimeEnvironment.getApplication() as ScreenSaverApplication
        val settings = app.getModuleSettings()
        assertEquals("http://localhost:8000/wallpaper.xml", settings.xmlUrl)
        assertEquals("http://localhost:8000/images/default.png", settings.defaultUrl)
        assertArrayEquals(arrayOf("30 seconds", "1 minute", "5 minutes"), settings.timeOutOptions)
        // Options and values pair up by index, each value a time in milliseconds: "30 seconds" is
        // 30000.
        assertArrayEquals(arrayOf("30000", "60000", "300000"), settings.timeOutValues)
        assertEquals("30000", settings.defaultTimeOut)
        assertEquals(app.getString(R.string.date_format), settings.dateFormat)
        assertEquals(R.drawable.default_background, settings.defaultDrawable)
        assertEquals(app.filesDir, settings.filesDir)
        assertFalse(settings.isQuizMode)
        // fileDownloader is a private field of the FileDownloaderService object, so it is read by
        // reflection.
        val handler: FileDownloadHandler = ReflectionHelpers.getField(FileDownloaderService, "fileDownloader")
        assertTrue(handler.isAlive)
        // As on a device, the download thread has prepared its looper before the launcher starts.
        waitUntil { handler.handler != null }

        // Only onCreate runs, so no feed has reached the activity and only the progress view
        // shows.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.settings).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.screensaver_cat).visibility)
        // Stops the download thread's looper, as FeedTest does after each of its tests.
        handler.quit()
    }
}
