/*
 * Serves HTTP on a free loopback port for tests. Each request, on any path, gets the next queued
 * Reply in the order given, and its headers are added to requests so tests can check them
 * afterwards.
 */
package com.lantenix.apiclient

import com.lantenix.server.url.LanteNixEnvironmentUrls
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue

/** A local host for the tests: answers each request with the next queued reply and keeps its headers. */
class FakeHost(vararg replies: Reply) : AutoCloseable {
    class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    /**
     * remove throws once the queue is empty, so give one Reply for each request the test will
     * make.
     */
    private val replies = ConcurrentLinkedQueue(replies.toList())
    val requests = ConcurrentLinkedQueue<Headers>()
    /**
     * Port 0 lets the system choose a free port, and url reads it back from the started server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestHeaders
            val reply = this@FakeHost.replies.remove()
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = reply.body.toByteArray()
            // The length sent is the byte count of the body, not its character count.
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    val urls = LanteNixEnvironmentUrls(url)

    override fun close() = server.stop(0)
}
