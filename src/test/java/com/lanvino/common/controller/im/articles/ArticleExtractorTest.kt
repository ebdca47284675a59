/*
 * Robolectric tests for ArticleExtractor against a JDK HttpServer on the loopback interface that
 * serves one HTML page at /robins. The listener set before each test appends every extracted
 * ArticleResult to results. extract starts a load, then polls for up to ten seconds, idling the
 * main looper between 20 ms sleeps, and expects exactly one result. The tests check the title,
 * first paragraph, resolved image URL and caching by URL for a found page, and a cached failed
 * result for a missing one.
 */
package com.lanvino.common.controller.im.articles

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleExtractorTest {
    /**
     * Port 0 lets the OS pick a free port, which the tests read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val results = mutableListOf<ArticleResult>()
    private val extractor = ArticleExtractor(10, RuntimeEnvironment.getApplication().cacheDir.absolutePath)

    @Before
    fun servePage() {
        // The og:image value is relative, so the expected photo URL is /robin.png resolved against
        // the server's origin.
        val page = """<html><head><title>Robins</title>
            <meta name="description" content="All about robins">
            <meta property="og:image" content="/robin.png"></head>
            <body><p>A robin is a small bird.</p></body></html>""".toByteArray()
        server.createContext("/robins") { exchange ->
            exchange.responseHeaders.add("Content-Type", "text/html")
            // The declared length is the byte count of the page, not its character count.
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        extractor.setListener(object : OnArticleExtractedListener {
            override fun onArticleExtracted(pResult: ArticleResult) {
                results.add(pResult)
            }
        })
    }

    @After
    fun stop() {
        // The extractor is finished before the server stops, after every test.
        extractor.finish()
        server.stop(0)
    }

    private fun extract(url: String): ArticleResult {
        // loadArticleData returns true when the load is accepted. "7" is the message id, which
        // comes back in the result.
        assertTrue(extractor.loadArticleData(url, "7"))
        val deadline = System.currentTimeMillis() + 10000
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // single() fails if no result or more than one result arrived.
        return results.single()
    }

    @Test
    fun pageOnLoopbackGivesItsTitleTextAndImageAndIsCachedByUrl() {
        val url = "http://127.0.0.1:${server.address.port}/robins"
        val result = extract(url)
        assertTrue(result.isSuccess)
        assertEquals("7", result.messageId)
        assertEquals("Robins", result.title)
        assertEquals("A robin is a small bird.", result.details)
        assertEquals("http://127.0.0.1:${server.address.port}/robin.png", result.photoUrl)
        // assertSame proves that the cache returns the very object that was delivered.
        assertSame(result, extractor.getArticleInfo(url))
    }

    @Test
    fun missingPageGivesAFailedResult() {
        // No context is registered at /nothing, so the JDK server answers 404.
        val result = extract("http://127.0.0.1:${server.address.port}/nothing")
        assertFalse(result.isSuccess)
        // Even a failed result is cached under its URL.
        assertNotNull(extractor.getArticleInfo(result.url))
    }
}
