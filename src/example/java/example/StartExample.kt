// The start of the program: boots the app from its manifest under Robolectric, serves a small HLS
// stream from 127.0.0.1, then acts as the Dart side on the engine's channels and prints each reply
// and event. Run it with `mvn -Pstart test`.
package example

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.frame.app.MainActivity
import uz.frame.frame_player.MediaInitProvider
import uz.frame.frame_player.impl.download.FrameDownloadService

@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val downloadEvents = mutableListOf<Any?>()

    @Test
    fun start() {
        // Port 0 lets the system pick a free port, which is read back into the URL below; backlog
        // 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request path is looked up as a classpath resource under /stream. For example,
        // /master.m3u8 is served from /stream/master.m3u8, and a path with no resource gets 404.
        server.createContext("/") { exchange ->
            val body = javaClass.getResourceAsStream("/stream" + exchange.requestURI.path)?.readBytes()
            // The log shows the Authorization header, or null, so the output reveals whether the
            // player's requests carry the token from the view's creation arguments.
            println("server: ${exchange.requestMethod} ${exchange.requestURI} -> ${if (body == null) 404 else 200}" +
                " (Authorization: ${exchange.requestHeaders.getFirst("Authorization")})")
            // A length of -1 tells HttpServer the response has no body, as in the 404 case.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/master.m3u8"
        // finally stops the server even when a step below throws.
        try {
            // Android creates the manifest's providers at process start, then the launcher activity.
            Robolectric.setupContentProvider(MediaInitProvider::class.java)
            // setup() takes the activity through create, start and resume; flutterEngine!! throws
            // if there is no engine by then.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val engine = activity.flutterEngine!!
            val dart = engine.dartExecutor

            println("frame_player.getPlatformVersion -> ${dart.invokeMethod("frame_player", "getPlatformVersion")}")

            // Answers view 0's calls; the trailing 0 matches the view id passed to createView.
            // Slider and buffer updates print only when their argument is not 0.0, so
            // updateSlider(0.0) is dropped, while updateSlider(0.4) and any other method print.
            dart.setMethodCallHandler("fluff_view_channel_0") { call, result ->
                if (call.method != "updateSlider" && call.method != "updateBuffer" || (call.arguments as? Number)?.toDouble() != 0.0) {
                    println("view event: ${call.method} ${call.arguments}")
                }
                result.success(null)
            }
            engine.platformViewRegistry.createView(
                "plugins.frame/flutter_player", 0,
                mapOf(
                    "url" to url,
                    "jwtToken" to "example-token",
                    "isLooping" to false,
                    "audioTrack" to mapOf("code" to "en", "name" to "English"),
                    "subtitleTrack" to mapOf("code" to "uz", "name" to "O'zbekcha"),
                ),
            )
            // Three seconds of looper time let the player fetch the playlists before the first
            // command.
            run(3000)
            for ((method, args) in listOf(
                "getCurrentPosition" to null,
                "pause" to null,
                "seekTo" to mapOf("value" to 0.5),
                "getCurrentPosition" to null,
                "setVolume" to mapOf("volume" to 0.5),
                "getVolume" to null,
                "play" to null,
            )) {
                val reply = dart.invokeMethod("fluff_view_channel_0", method, args)
                // Each command gets 200 ms of looper time, so what it posted runs before the reply
                // is printed and the next command goes out.
                run(200)
                println("view.$method($args) -> $reply")
            }
            run(2000)

            // Registered before startDownload, so the download's first events are collected too.
            dart.listen("media_core/download/events") { event -> downloadEvents += event; println("download event: $event") }
            println("download.startDownload -> ${dart.invokeMethod("media_core/download", "startDownload", mapOf("url" to url))}")
            // A 20 s wall-clock limit ends the loop even if no completed event arrives; the
            // results below print either way.
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline && !completed()) {
                startRequestedServices()
                run(200)
            }
            println("download.findDownload -> ${dart.invokeMethod("media_core/download", "findDownload", mapOf("url" to url))}")
            println("download.getDownloads -> ${dart.invokeMethod("media_core/download", "getDownloads")}")
            engine.platformViewRegistry.disposeView(0)
        } finally {
            server.stop(0)
        }
    }

    /**
     * True once any event is a map whose "download" entry is a map with state "completed". Events
     * of any other shape fail the safe casts and do not count.
     */
    private fun completed() = downloadEvents.any { (((it as? Map<*, *>)?.get("download") as? Map<*, *>)?.get("state")) == "completed" }

    /** The host's part: Android creates a service that was sent a start command. */
    private fun startRequestedServices() {
        val app: Application = RuntimeEnvironment.getApplication()
        // Robolectric records startService intents without creating the service.
        // nextStartedService hands them out in order, one at a time, and gives null when none are
        // left.
        var intent: Intent? = shadowOf(app).nextStartedService
        while (intent != null) {
            // Each intent gets a new FrameDownloadService, created and then started with flags 0
            // and start id 1.
            Robolectric.buildService(FrameDownloadService::class.java, intent).create().startCommand(0, 1)
            intent = shadowOf(app).nextStartedService
        }
    }

    /** Lets background work (HTTP) go on in real time while the main looper runs its tasks. */
    private fun run(millis: Long) {
        // Each step sleeps 25 ms and advances the looper 50 ms, so looper time runs at twice wall
        // time. run(200) is 4 steps: 100 ms real and 200 ms looper. Any millis under 50 does
        // nothing.
        repeat((millis / 50).toInt()) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }
}
