/*
 * Downloads and parses the wallpaper feed on its own background thread. Once its looper is ready
 * it creates a Handler for three messages. DOWNLOAD_FILE fetches the XML feed from settings.xmlUrl
 * into a temp file, or falls back to parsing when the last download is recent. PARSE_FILE reads
 * the cached copy, and DOWNLOAD_AND_PARSE queues both, cached copy first. Each path turns the XML
 * into a map from category to ImageItem list and posts it as a sticky DownloadComplete. The
 * download date in ModuleSettings is shared state: it throttles downloads, and a failed download
 * clears it and schedules a retry.
 */
package com.brilavia.common

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.brilavia.common.events.DownloadComplete
import com.brilavia.common.events.DownloadStarted
import com.brilavia.common.model.ImageItem
import com.brilavia.common.model.ModuleSettings
import org.greenrobot.eventbus.EventBus
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.net.URL

class FileDownloadHandler(name: String?, private val settings: ModuleSettings) : HandlerThread(name) {
    /**
     * Stays null until onLooperPrepared runs on the started thread, so senders must wait for that.
     */
    var handler: Handler? = null

    companion object {
        const val DOWNLOAD_FILE = 1
        const val PARSE_FILE = 2
        const val DOWNLOAD_AND_PARSE = 3
    }

    override fun onLooperPrepared() {
        super.onLooperPrepared()
        handler = getHandler(looper)
    }

    private fun getHandler(looper: Looper): Handler {
        return object : Handler(looper) {
            override fun handleMessage(msg: Message?) {
                when (msg?.what) {
                    DOWNLOAD_FILE -> {
                        // download again only if the last download is older than 30 minutes
                        if (System.currentTimeMillis() - settings.downloadDate > 1800000) {
                            settings.downloadDate = System.currentTimeMillis()

                            downloadFile()

                        } else {
                            sendEmptyMessage(PARSE_FILE)
                        }
                    }
                    PARSE_FILE -> {
                        Log.e("DownloadThread:: ", "PARSING XML FILE")
                        val file = File(settings.filesDir, FileDownloader.fileName)

                        // Posts error false even when no cached file exists; the list is then
                        // null.
                        EventBus.getDefault().postSticky(DownloadComplete(
                                false,
                                if (file.exists()) parseFile(file) else null))
                    }
                    DOWNLOAD_AND_PARSE -> {
                        // Both messages go to this thread's queue in order, so the cached feed is
                        // posted before the download starts and the download's result follows it.
                        sendEmptyMessage(PARSE_FILE)
                        sendEmptyMessage(DOWNLOAD_FILE)
                    }
                }
                super.handleMessage(msg)
            }
        }
    }

    private fun downloadFile() {
        var count: Int
        var error = false
        var urlStream: InputStream? = null
        var input: BufferedInputStream? = null
        var output: FileOutputStream? = null
        try {
            val url = URL(settings.xmlUrl)
            urlStream = url.openStream()

            // download the file
            input = BufferedInputStream(urlStream)
            // Copies in 1024-byte chunks; read returns -1 at the end of the stream, which ends the
            // loop.
            val data = ByteArray(1024)

            output = FileOutputStream(File(settings.filesDir, FileDownloader.fileNameTemp))

            // Posted only after the URL has opened and the temp file exists, so a failed
            // connection posts no DownloadStarted.
            EventBus.getDefault().post(DownloadStarted())
            count = input.read(data)
            while (count > 0) {
                Log.e("FileDownloader", "Downloading.....")
                output.write(data, 0, count)
                count = input.read(data)
            }

            Log.e("FileDownloader", "Download complete")
        } catch (e: IOException) {
            e.printStackTrace()
            error = true

        } finally {
            // Each stream that was opened is closed, on success or failure.
            output?.close()
            input?.close()
            urlStream?.close()
        }

        var map: HashMap<String, ArrayList<ImageItem>>? = null
        if (!error) {
            val file = File(settings.filesDir, FileDownloader.fileNameTemp)
            if (file.exists()) {

                map = parseFile(file)

                val cachedFile = File(settings.filesDir, FileDownloader.fileName)
                // Only a file that parses replaces the cached one. The old cached file is deleted
                // first so the temp file can take its name.
                if (map != null) {
                    if (cachedFile.exists()) cachedFile.delete()

                    file.renameTo(cachedFile)
                }
                // The date is stamped even when the new file did not parse, so the next download
                // waits the full 30 minutes.
                settings.downloadDate = System.currentTimeMillis()

            }
        } else {
            // retry later
            settings.downloadDate = 0
            // A zero date makes the 30-minute check pass, so the DOWNLOAD_FILE queued for 15000 ms
            // (15 s) downloads again, and this repeats every 15 s while downloads fail.
            handler?.sendEmptyMessageDelayed(DOWNLOAD_FILE, 15000)
        }
        // Posted on every path. The map is null after an error or when the new file did not parse,
        // and the cached file is then left as it was.
        EventBus.getDefault().postSticky(DownloadComplete(error, map))
    }

    private fun parseFile(file: File): HashMap<String, ArrayList<ImageItem>>? {

        val hashMap = HashMap<String, ArrayList<ImageItem>>()
        var reader: FileReader? = null

        try {
            val factory = XmlPullParserFactory.newInstance()
            val xmlPullParser = factory.newPullParser()

            reader = FileReader(file)
            xmlPullParser.setInput(reader)

            var eventType = xmlPullParser.eventType
            // Holds the name of the latest start tag, which decides where text goes; text made
            // only of whitespace is skipped.
            var tag: String? = ""
            var currentItem: ImageItem? = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        tag = xmlPullParser.name
                        when (xmlPullParser.name) {
                            "item" -> {
                                currentItem = ImageItem()
                            }

                        }
                    }
                    XmlPullParser.TEXT -> {
                        val text = xmlPullParser.text
                        if (TextUtils.isEmpty(text.trim())) {

                        } else {
                            if (tag != null) {
                                // Text inside id, cat, source or title sets a field of the current
                                // item, so these tags must sit inside an item. The id text must be
                                // an integer, because the NumberFormatException from toInt is not
                                // caught here.
                                when (tag) {
                                    "id" -> currentItem!!.id = xmlPullParser.text.toInt()
                                    "cat" -> currentItem!!.category = xmlPullParser.text
                                    "source" -> currentItem!!.url = xmlPullParser.text
                                    "title" -> currentItem!!.quizText = xmlPullParser.text

                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> when (xmlPullParser.name) {
                        "item" -> {
                            // Groups items by category: two items with cat "nature" and one with
                            // "city" give nature mapped to 2 items and city to 1.
                            var itemList: ArrayList<ImageItem>? = hashMap[currentItem!!.category]
                            if (itemList == null) {
                                itemList = ArrayList<ImageItem>()
                            }
                            itemList.add(currentItem)
                            hashMap[currentItem.category] = itemList
                        }
                    }
                }
                eventType = xmlPullParser.next()
            }

        } catch (e: IOException) {
            e.printStackTrace()
            // A read or XML error drops the partly built map.
            return null
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return null
        } finally {
            reader?.close()
        }
        // A feed with no items gives null, the same as a failed parse.
        return if (hashMap.size == 0) null else hashMap
    }
}
