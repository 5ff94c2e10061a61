/*
 * Forwards download requests to the feed thread's Handler. setHandler must be called and that
 * thread's looper must be ready before either method is called, or they throw.
 */
package com.brilavia.common

import android.os.Message

object FileDownloaderService {

    private lateinit var fileDownloader: FileDownloadHandler

    fun setHandler(handler: FileDownloadHandler) {
        fileDownloader = handler
    }

    fun downloadFile(){

        val m = Message.obtain()
        m.what = FileDownloadHandler.DOWNLOAD_FILE
        fileDownloader.handler!!.sendMessage(m)
    }

    fun parseFile(){

        val m = Message.obtain()
        m.what = FileDownloadHandler.DOWNLOAD_AND_PARSE
        fileDownloader.handler!!.sendMessage(m)
    }
}
