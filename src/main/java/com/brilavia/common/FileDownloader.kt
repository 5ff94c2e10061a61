/*
 * Holds the cached and temporary feed file names used by the download handler; its queued work
 * does nothing.
 */
package com.brilavia.common

import android.content.Intent
import androidx.core.app.JobIntentService

class FileDownloader : JobIntentService() {

    companion object {
        const val fileName: String = "wallpaper.xml"
        const val fileNameTemp: String = "wallpaper.tmp.xml"
    }

    override fun onHandleWork(intent: Intent) {
    }
}
