package com.brilavia.common

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves stubs/feed on a free local port, with the feed's image URLs pointed at that port;
 * [replaced] gives other bodies for some paths, their URLs pointed the same way.
 */
class FeedServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://localhost:${server.address.port}"
    val requests = mutableListOf<String>()
    val replaced = ConcurrentHashMap<String, String>()

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(requests) { requests.add(path) }
            val file = File("stubs/feed$path")
            val text = replaced[path] ?: file.takeIf { it.isFile && it.extension == "xml" }?.readText()
            val body = text?.replace("http://localhost:8000", url)?.toByteArray() ?: file.takeIf { it.isFile }?.readBytes()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
