/*
 * Exercises MainActivity's content_cache and api_executor channels against a local MockWebServer,
 * checking answers, error codes and how many requests reached the server. Every test gets a fresh
 * activity and server, and queued responses are handed out in order, one per network fetch, so
 * requestCount shows which calls the cache answered.
 */
package com.tordatix

import host.Answer
import host.runLooperUntil
import host.send
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpChannelsTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val url = server.url("/content").toString()
    // A port that was just closed refuses the connection.
    private val refused = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0); shutdown() }.url("/x").toString()

    @After
    fun stop() = server.shutdown()

    /** A response that is stale at once, so only a stale-accepting request takes it from the cache. */
    private fun stale(body: String) = MockResponse().setBody(body).setHeader("Cache-Control", "max-age=0")

    /**
     * The !! fails the test with a NullPointerException when no answer came in time.
     */
    private fun cache(method: String, arguments: Any? = null) = send(main, "com.tordatix.plugins.content_cache", method, arguments)!!

    private fun getContent(url: String, stale: Boolean) = cache("getContent", mapOf("url" to url, "staleContentIsAcceptable" to stale))

    private fun post(url: String, body: String) = send(main, "com.tordatix.plugins.api_executor", "postJSON", mapOf("url" to url, "body" to body))!!

    @Test
    fun prefetchedContentIsServedFromTheCache() {
        server.enqueue(stale("cached"))

        assertEquals(Answer("prefetch complete"), cache("prefetchContent", listOf(url)))
        // OkHttp's cache commits an entry by writing its body file, "<key>.1".
        runLooperUntil { main.cacheDir.list()!!.any { it.endsWith(".1") } }

        assertEquals(Answer("cached"), getContent(url, true))
        // One request in all: the stale-accepting read took the prefetched entry instead of the
        // network.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun staleContentRulesAndEviction() {
        server.enqueue(stale("first"))
        server.enqueue(stale("second"))
        server.enqueue(stale("third"))

        // Trace: a fresh-only read fetches "first" and stores it; the stale-accepting read reuses
        // it; the next fresh-only read refetches "second", since max-age=0 leaves the entry stale;
        // after evictCache empties the cache, even a stale-accepting read must fetch "third", so
        // the server saw three requests.
        assertEquals(Answer("first"), getContent(url, false))
        assertEquals(Answer("first"), getContent(url, true))
        assertEquals(1, server.requestCount)
        assertEquals(Answer("second"), getContent(url, false))
        assertEquals(Answer(null), cache("evictCache"))
        assertEquals(Answer("third"), getContent(url, true))
        assertEquals(3, server.requestCount)
    }

    @Test
    fun getContentErrors() {
        server.enqueue(MockResponse().setResponseCode(404))
        val notFound = getContent(url, false)
        // A non-success status answers an "http" error naming the status and URL instead of a
        // value.
        assertEquals("http" to "received 404 for $url", notFound.code to notFound.message)

        val down = getContent(refused, false)
        assertEquals("io" to "network error downloading $refused", down.code to down.message)
        assertTrue((down.details as String).contains("ConnectException"))

        // Without staleContentIsAcceptable the handler throws, and the throw comes back under the
        // generic "error" code.
        assertEquals("error", cache("getContent", mapOf("url" to url)).code)
        assertEquals(Answer.NOT_IMPLEMENTED, cache("clear").code)
    }

    @Test
    fun postsJson() {
        server.enqueue(MockResponse().setResponseCode(201).setBody("{\"ok\":true}"))

        assertEquals(Answer(mapOf("statusCode" to 201, "responseBody" to "{\"ok\":true}")), post(url, "{\"a\":1}"))
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("{\"a\":1}", request.body.readUtf8())
        // startsWith leaves room for a charset after the media type.
        assertTrue(request.getHeader("Content-Type")!!.startsWith("application/json"))
    }

    @Test
    fun postJsonErrors() {
        server.enqueue(MockResponse().setResponseCode(500))
        val failed = post(url, "{}")
        // The POST message differs from getContent's by naming the method.
        assertEquals("http" to "received 500 for POST $url", failed.code to failed.message)

        val down = post(refused, "{}")
        assertEquals("io" to "network error with API POST request to $refused", down.code to down.message)
        assertEquals("error", send(main, "com.tordatix.plugins.api_executor", "postJSON", mapOf("url" to url))!!.code)
    }
}
