package com.ralrevex.vaskvpn

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

/** A test-only HTTP service on 127.0.0.1 that Backend is pointed at through "vask.api". */
class TestService : AutoCloseable {
    /** Path and body of each request, in order. */
    val requests = LinkedBlockingQueue<Pair<String, String>>()
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.path to String(exchange.requestBody.readBytes()))
            val (code, text) = answers[exchange.requestURI.path] ?: (404 to "")
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("vask.api", url)
    }

    fun answer(path: String, code: Int, body: String = "") {
        answers[path] = code to body
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("vask.api")
    }
}

/** Runs the main looper until cond holds, while background threads do their work. */
fun waitUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
