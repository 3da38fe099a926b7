/*
 * Invokes methods on media_core/download of a real MainActivity engine and collects every map sent
 * on the events channel. A local HttpServer serves a 300,000-byte file whose tail waits on a
 * latch, an HLS master and media playlist that log Authorization headers, and a 404. Because
 * Robolectric does not run started services, runUntil hands each started Intent to one
 * FrameDownloadService it builds, while idling the main looper, until a condition holds. tearDown
 * opens the latch, stops the server and clears the static SyroMexComponents instance so the next
 * test builds fresh components.
 */
package syromex.plugin

import android.os.Looper
import app.frameplayer.ChannelNames
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.frame.app.MainActivity
import uz.frame.frame_player.MediaInitProvider
import uz.frame.frame_player.impl.download.FrameDownloadService

/** Drives "media_core/download" and its event channel as the Dart side, with files from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DownloadChannelTest {
    private val body = ByteArray(300_000) { (it % 251).toByte() }

    /** Holds the body of /video.mp4 after its first kilobyte until released. */
    private val release = CountDownLatch(1)
    private val hls = mutableListOf<Pair<String, String?>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A thread pool, instead of the server's single dispatch thread, so a /video.mp4 response
        // blocked on the latch does not hold up other requests.
        executor = Executors.newCachedThreadPool()
        createContext("/video.mp4") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use {
                it.write(body, 0, 1000)
                // Flushing puts the first kilobyte on the wire, so the download reaches
                // downloading and shows progress while the rest waits.
                it.flush()
                // The wait ends after 10 s, so a test that never counts down still gets the whole
                // body.
                release.await(10, TimeUnit.SECONDS)
                it.write(body, 1000, body.size - 1000)
            }
        }
        createContext("/hls/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(hls) { hls += path to exchange.requestHeaders.getFirst("Authorization") }
            // The master names one variant, low.m3u8; every other path gets a one-segment media
            // playlist with an end tag.
            val text = if (path.endsWith("master.m3u8")) "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n"
            else "#EXTM3U\n#EXTINF:4.0,\na.ts\n#EXT-X-ENDLIST\n"
            exchange.sendResponseHeaders(200, text.length.toLong())
            exchange.responseBody.use { it.write(text.toByteArray()) }
        }
        createContext("/missing.mp4") { exchange ->
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        start()
    }
    private val events = mutableListOf<Map<*, *>>()
    private lateinit var engine: FlutterEngine
    private lateinit var dart: DartExecutor
    private var service: FrameDownloadService? = null

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaInitProvider::class.java)
        engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
        dart = engine.dartExecutor
        // Each message on the events channel is cast to a map and appended in arrival order.
        dart.listen("media_core/download/events") { events += it as Map<*, *> }
    }

    @After
    fun tearDown() {
        release.countDown()
        server.stop(0)
        // Each test has its own application, so the process-wide components start again.
        SyroMexComponents::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun call(method: String, args: Map<String, Any> = emptyMap()) =
        dart.invokeMethod("media_core/download", method, args)

    private fun states() = events.filter { it["type"] == "changed" }.map { (it["download"] as Map<*, *>)["state"] }

    private fun lastChanged() = events.last { it["type"] == "changed" }

    /** Runs the main looper and hands each started service Intent to FrameDownloadService until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // A 10-second wall-clock limit; the failure message lists the events seen so far.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out, events: $events", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            if (intent == null) {
                Thread.sleep(10)
            } else {
                // One service object is built on the first intent and reused, so every intent and
                // the tests' shadow checks see the same instance.
                val started = service ?: Robolectric.buildService(FrameDownloadService::class.java).create().get()
                service = started
                started.onStartCommand(intent, 0, 1)
            }
        }
    }

    @Test
    fun startDownloadRunsInTheServiceWithItsNotificationUntilCompleted() {
        val url = url("/video.mp4")
        call("startDownload", mapOf("url" to url))
        runUntil { "downloading" in states() }
        assertEquals("queued", states().first())
        val notification = shadowOf(service!!).lastForegroundNotification
        assertTrue(shadowOf(notification).contentText.startsWith("1 downloading"))

        release.countDown()
        runUntil { "completed" in states() }
        val download = lastChanged()["download"] as Map<*, *>
        // Bytes arrive as a Long and the percentage as a Float, 100f once done.
        assertEquals(body.size.toLong(), download["bytesDownloaded"])
        assertEquals(100f, download["percentDownloaded"])
        assertTrue(shadowOf(service!!).isForegroundStopped)
        val cached = File(RuntimeEnvironment.getApplication().cacheDir, "media_cache/download")
        // At least the body size, since the cache directory may hold more than the media bytes.
        assertTrue(cached.walk().filter { it.isFile }.sumOf { it.length() } >= body.size)
        assertEquals(download, call("findDownload", mapOf("url" to url)).value)
        assertEquals(listOf(download), call("getDownloads").value)

        // "start" only starts the service; the finished download stays.
        call("start")
        // Robolectric only records the start, so the intent is handed over by hand, here as start
        // id 2.
        service!!.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService, 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(download), call("getDownloads").value)
    }

    @Test
    fun downloadCarriesTheTokenAndThenPlaysFromTheDownloadCache() {
        val url = url("/hls/master.m3u8")
        call("setAuthToken", mapOf("token" to "d1"))
        call("startDownload", mapOf("url" to url))
        runUntil { "completed" in states() }
        // During the download only the master was fetched, and it carried the token set
        // beforehand.
        assertEquals(listOf("/hls/master.m3u8" to "Bearer d1"), synchronized(hls) { hls.toList() })

        val sent = mutableListOf<String>()
        // Records each method the player sends on channel 0.
        dart.setMethodCallHandler(ChannelNames.channelName(0)) { call, result -> sent += call.method; result.success(null) }
        engine.platformViewRegistry.createView("plugins.frame/flutter_player", 0, mapOf("url" to url))
        runUntil { "updateDuration" in sent }
        // Only the variant playlist came from the server; the master came from the download cache.
        assertEquals(listOf("/hls/low.m3u8"), synchronized(hls) { hls.drop(1).map { it.first } })
    }

    @Test
    fun pausedDownloadIsQueuedUntilResumed() {
        call("startDownload", mapOf("url" to url("/video.mp4")))
        runUntil { "downloading" in states() }
        call("pauseDownloads")
        runUntil { events.any { it["type"] == "pausedChanged" } }
        assertEquals(true, call("isPaused").value)
        release.countDown()
        // With the latch opened after the pause, the download goes back to queued instead of
        // completing.
        runUntil { states().last() == "queued" }

        call("resumeDownloads")
        runUntil { "completed" in states() }
        assertEquals(false, call("isPaused").value)
        // Exactly one pausedChanged for each call: true, then false.
        assertEquals(listOf(true, false), events.filter { it["type"] == "pausedChanged" }.map { it["paused"] })
    }

    @Test
    fun progressReachesAStreamThatIsListenedToAgain() {
        // Cancelling and listening again checks that progress also reaches a second subscription.
        dart.cancel("media_core/download/events")
        dart.listen("media_core/download/events") { events += it as Map<*, *> }
        call("startDownload", mapOf("url" to url("/video.mp4")))
        // Any percentage above 0 comes from the first kilobyte alone; the latch is only opened in
        // tearDown.
        runUntil { events.any { it["type"] == "changed" && (it["download"] as Map<*, *>)["percentDownloaded"] as Float > 0f } }
    }

    @Test
    fun stopDownloadRemovesItAndSendsRemoved() {
        val url = url("/video.mp4")
        release.countDown()
        call("startDownload", mapOf("url" to url))
        runUntil { "completed" in states() }

        call("stopDownload", mapOf("url" to url))
        runUntil { events.any { it["type"] == "removed" } }
        assertEquals(url, (events.last()["download"] as Map<*, *>)["url"])
        assertNull(call("findDownload", mapOf("url" to url)).value)
        assertEquals(emptyList<Any>(), call("getDownloads").value)
    }

    @Test
    fun missingArgumentsAnswerErrorsAndA404EndsFailed() {
        for (method in listOf("startDownload", "stopDownload", "findDownload")) {
            // Each of the three methods answers with this error code when called without a url.
            assertEquals("URL is required", call(method).errorCode)
        }
        assertEquals("TOKEN_REQUIRED", call("setAuthToken").errorCode)

        call("startDownload", mapOf("url" to url("/missing.mp4")))
        runUntil { "failed" in states() }
        // The failure's error text includes the 404 status.
        assertTrue((lastChanged()["error"] as String).contains("404"))
    }
}
