/*
 * Builds one ModuleSettings when the process starts, filling it from app resources. It then starts
 * a FileDownloadHandler with those settings and registers it with FileDownloaderService before any
 * activity calls downloadFile. Other code reads the same settings object through getModuleSettings
 * from ApplicationInterface.
 */
package com.brilavia.awesome4k

import android.app.Application
import android.util.Log
import com.brilavia.common.ApplicationInterface
import com.brilavia.common.FileDownloadHandler
import com.brilavia.common.FileDownloaderService
import com.brilavia.common.model.ModuleSettings

/**
 * ScreenSaverApplication
 *
 * @constructor Creates screen saver application
 */
class ScreenSaverApplication : Application(), ApplicationInterface {

    /**
     * Module settings object
     */
    private val moduleSettings: ModuleSettings = ModuleSettings()

    override fun onCreate() {
        super.onCreate()
        Log.e("MobileApplication", "App Initialized. Set module defaults")
        moduleSettings.defaultUrl = getString(R.string.default_image_url)
        moduleSettings.timeOutOptions = resources.getStringArray(R.array.change_duration_entry)
        moduleSettings.timeOutValues = resources.getStringArray(R.array.change_duration_values)
        moduleSettings.xmlUrl = getString(R.string.xml_url)
        moduleSettings.dateFormat = getString(R.string.date_format)
        moduleSettings.defaultTimeOut = getString(R.string.default_scroll_time)
        moduleSettings.defaultDrawable = R.drawable.default_background
        // This is the app's private files directory, passed to the downloader through the
        // settings.
        moduleSettings.filesDir = this.filesDir
        moduleSettings.quizMode = resources.getBoolean(R.bool.isQuizMode)
        // The same settings object goes to the handler, so every field is filled first. The
        // handler is started before it is handed to FileDownloaderService.
        val handler = FileDownloadHandler("FileDownloader", moduleSettings)
        handler.start()
        FileDownloaderService.setHandler(handler)
    }

    override fun getModuleSettings(): ModuleSettings {
        return moduleSettings
    }
}
