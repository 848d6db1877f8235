package com.app.dnaceologyradio

import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Test helper: a local stand-in for the station and the artwork search on 127.0.0.1. Every https
 * URL that the app opens is routed here, path and query kept. The status JSON, the playing HTML,
 * the search and images are served from [routes] (404 when absent); /stream is an ICY MP3 stream
 * whose StreamTitle is [icyTitle], or that has no titles while it is null.
 */
object Station {
    val routes = ConcurrentHashMap<String, ByteArray>()
    val asked = CopyOnWriteArrayList<String>()
    @Volatile var icyTitle: String? = null
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) =
                    URL("http://127.0.0.1:${server.localPort}${u.file}").openConnection()
            }
        }
        thread(isDaemon = true) {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) { runCatching { socket.use(::serve) } }
            }
        }
    }

    fun reset() {
        routes.clear()
        asked.clear()
        icyTitle = null
    }

    private fun serve(socket: Socket) {
        val reader = socket.getInputStream().bufferedReader()
        val target = reader.readLine().split(" ")[1]
        while (!reader.readLine().isNullOrEmpty()) {}
        asked += target
        val out = socket.getOutputStream()
        val path = target.substringBefore('?')
        if (path == "/stream") return stream(out)
        val body = routes[path]
        val status = if (body == null) "404 Not Found" else "200 OK"
        out.write("HTTP/1.1 $status\r\nContent-Length: ${body?.size ?: 0}\r\nConnection: close\r\n\r\n".toByteArray())
        body?.let(out::write)
    }

    // MPEG audio frames (128 kbit/s, 44.1 kHz, silent) with an ICY block after each.
    private fun stream(out: OutputStream) {
        val frame = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64) + ByteArray(413)
        out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: ${frame.size}\r\n\r\n".toByteArray())
        repeat(20_000) {
            out.write(frame)
            val meta = icyTitle?.let { "StreamTitle='$it';".toByteArray() } ?: ByteArray(0)
            out.write((meta.size + 15) / 16)
            out.write(meta + ByteArray((16 - meta.size % 16) % 16))
        }
    }
}
