/*
 * Drives the player view end to end under Robolectric. setUp starts a loopback HTTP server that
 * logs each request's path and Authorization header. It then boots MainActivity and registers a
 * handler on view 0's channel that records every call the view sends. Each test creates the view
 * through the platform view registry and checks three things: the recorded calls, the server's
 * request log, and the replies to method calls. idleUntil advances the main looper in small steps
 * with short real sleeps, so HTTP work on other threads can finish.
 */
package app.frameplayer

import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.common.MediaItem
import app.playback.AudioTrack
import app.playback.PlaybackParams
import app.player2.TrackSelector
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodReply
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import syromex.plugin.SyroMexComponents
import uz.frame.app.MainActivity
import uz.frame.app.R
import uz.frame.frame_player.MediaInitProvider

/** The player view as Flutter drives it: created through the registry, on an HLS stream from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {
    /**
     * Two audio renditions (en and ru), one subtitle rendition (de), and two variants: 800000 bps
     * at 300x200 and 5000000 bps at 1920x1080.
     */
    private val master = """
        #EXTM3U
        #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="English",LANGUAGE="en",URI="en.m3u8"
        #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="Main",LANGUAGE="ru",URI="ru.m3u8"
        #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="s",NAME="Deutsch",LANGUAGE="de",URI="de.m3u8"
        #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=300x200,AUDIO="a",SUBTITLES="s"
        low.m3u8
        #EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,AUDIO="a",SUBTITLES="s"
        high.m3u8
    """.trimIndent()
    /**
     * Served for every path that is neither master nor missing. Its segments add up to 4.0 + 4.0 +
     * 2.5 = 10.5 s, the duration the tests expect.
     */
    private val media = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXTINF:2.5,\nc.ts\n#EXT-X-ENDLIST\n"

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Filled by the server thread. Both auth and paths are changed only under the lock on auth.
     */
    private val auth = mutableListOf<String?>()
    private val paths = mutableListOf<String>()
    /**
     * Every call the view sent, in arrival order; sent() filters these by method.
     */
    private val seen = mutableListOf<MethodCall>()
    private lateinit var engine: FlutterEngine
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var view: View
    private lateinit var base: String

    @Before
    fun setUp() {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            // Appending and counting under one lock gives n, the number of requests for this path
            // including this one.
            val n = synchronized(auth) {
                auth += ex.requestHeaders.getFirst("Authorization")
                paths += path
                paths.count { it == path }
            }
            val (code, body) = when {
                // FLAKY answers 503 to its first request and 404 to its second. From the third on
                // it falls to the next branch, because its path ends in master.m3u8, and gets 200.
                path == FLAKY && n < 3 -> listOf(503, 404)[n - 1] to "try later"
                path.endsWith("master.m3u8") -> 200 to master
                // The body text comes back to Flutter as the error's responseBody.
                path.endsWith("missing.m3u8") -> 404 to "no such stream"
                else -> 200 to media
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            // Closing the body stream ends the exchange.
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // The provider is set up before the activity, as at process start, so ActivityProvider has
        // the context before MainActivity resumes.
        Robolectric.setupContentProvider(MediaInitProvider::class.java)
        // The controller is kept so a test can later pause, stop and destroy the activity.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        engine = activity.flutterEngine!!
        // Each call is recorded before the reply, so sent() sees it as soon as the looper has run
        // it.
        engine.dartExecutor.setMethodCallHandler(ChannelNames.channelName(VIEW)) { call, result ->
            seen += call
            result.success(null)
        }
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Gives up after 10 s of wall time, naming the methods seen so far. Each step is 50 ms of
     * looper time and 5 ms of real sleep.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what in ${seen.map { it.method }}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun flakyRequests() = synchronized(auth) { paths.count { it == FLAKY } }

    private fun sent(method: String) = seen.filter { it.method == method }.map { it.arguments }

    private fun call(method: String, args: Map<String, Any?>? = null): MethodReply =
        engine.dartExecutor.invokeMethod(ChannelNames.channelName(VIEW), method, args)

    /**
     * Looping is on, and the preferred tracks are the ru "Main" audio and the de subtitle. The
     * view is kept for findViewById.
     */
    private fun createView(url: String) {
        view = engine.platformViewRegistry.createView(
            "plugins.frame/flutter_player", VIEW,
            mapOf(
                "url" to url, "jwtToken" to "t1", "isLooping" to true,
                "audioTrack" to mapOf("code" to "ru", "name" to "Main"),
                "subtitleTrack" to mapOf("code" to "de", "name" to "Deutsch"),
            ),
        ).getView()!!
    }

    private fun loaded() {
        createView("$base/master.m3u8")
        idleUntil("loaded") { "loaded" in sent("playerState") }
    }

    @Test
    fun viewPlaysStreamAndReportsIt() {
        loaded()
        // distinct() skips repeats, so this checks only that loading came first and then loaded.
        assertEquals(listOf("loading", "loaded"), sent("playerState").distinct().take(2))
        // One duration report, in seconds: the 10.5 s the media playlist adds up to.
        assertEquals(listOf(10.5), sent("updateDuration"))
        // Variants have no label, so both are named "Unknown"; bitrate and size come from
        // BANDWIDTH and RESOLUTION.
        assertEquals(
            listOf(mapOf("name" to "Unknown", "bitrate" to 800000, "width" to 300, "height" to 200),
                mapOf("name" to "Unknown", "bitrate" to 5000000, "width" to 1920, "height" to 1080)),
            sent("updateVideoBitrates").single(),
        )
        assertEquals(listOf(mapOf("code" to "en", "name" to "English"), mapOf("code" to "ru", "name" to "Main")),
            sent("updateAudio").single())
        assertEquals(listOf(mapOf("code" to "de", "name" to "Deutsch")), sent("updateSubtitles").single())
        // Every request, for playlists and segments alike, carried the jwtToken from the creation
        // arguments.
        assertEquals(setOf("Bearer t1"), auth.toSet())
        // The screen is 320x470 px: only the 300x200 variant fits, so automatic mode is capped at it.
        idleUntil("slider ticks") { sent("updateSlider").size >= 2 }
        val slider = sent("updateSlider").map { (it as Float) }
        // While playing, each slider tick is strictly greater than the one before.
        assertTrue("$slider", slider.zipWithNext().all { (a, b) -> b > a })
        assertEquals(800000, sent("onVideoBitrateChanged").last())
    }

    @Test
    fun methodsDoWhatTheirNamesSay() {
        loaded()
        // The reply value is the position in ms as a Long.
        fun position() = call("getCurrentPosition").value as Long
        assertEquals(true, call("pause").value)
        val paused = position()
        // A second of looper time passes, and the paused position must not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(paused, position())
        call("seekTo", mapOf("value" to 0.5))
        // seekTo takes a fraction of the duration: 0.5 × 10500 ms = 5250.
        assertEquals(5250L, position())
        call("seekBy", mapOf("seconds" to -2.7))
        // seekBy takes seconds: 5250 − 2700 = 2550.
        assertEquals(2550L, position())
        assertEquals("seeking", sent("playerState").last())
        call("setPlaybackSpeed", mapOf("speed" to 2.0))
        call("play")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One second at speed 2.0 gives 2550 + 2000 = 4550. Exact numbers hold because playback
        // time here advances with the looper's clock.
        assertEquals(4550L, position())

        call("mute")
        assertEquals(true, call("isMuted").value)
        call("unmute")
        assertEquals(false, call("isMuted").value)
        call("setVolume", mapOf("volume" to 1.0))
        // The volume comes back as a Float.
        assertEquals(1.0f, call("getVolume").value)
        call("setLooping", mapOf("isLooping" to false))
        assertEquals(false, call("getLooping").value)
        assertEquals(true, call("changeAudio", mapOf("track" to mapOf("code" to "en"))).value)
        // The code "off" turns subtitles off.
        assertEquals(true, call("changeSubtitle", mapOf("track" to mapOf("code" to "off"))).value)
        assertEquals(true, call("isPipSupported").value)
        assertEquals(true, call("setVideoBitrate", mapOf("bitrate" to 5000000)).value)
        // The chosen bitrate is reported to Flutter as well.
        assertEquals(5000000, sent("onVideoBitrateChanged").last())
        call("isSliderBeingDragged", mapOf("isDragging" to true))
        // The first argument is read before idleFor runs. Equal sizes mean no slider ticks during
        // the 2 s of dragging.
        assertEquals(sent("updateSlider").size, shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)).let { sent("updateSlider").size })
        call("isSliderBeingDragged", mapOf("isDragging" to false))
        val playerView = view.findViewById<PlayerView>(R.id.player_view)!!
        call("changeAspectRatio", mapOf("aspectRatio" to "fill"))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.resizeMode)
        call("setSubtitleStyle", mapOf("size" to 20))
        // The size is scaled by the display density, so 20 becomes 20 × density px.
        assertEquals(20 * view.resources.displayMetrics.density, playerView.subtitleView!!.textSize)
        call("toggleDebugInfo")
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.debug_text)!!.visibility)
        // Only checks that the view replied at all.
        assertTrue(call("onOrientationChanged").answered)
        assertEquals(true, call("enterPiP").value)
        assertTrue(activity.isInPictureInPictureMode)

        assertEquals(true, call("changeJwtToken", mapOf("jwtToken" to "t2")).value)
        // Clearing the log makes the first logged request belong to the new URL's load, so it must
        // carry t2.
        synchronized(auth) { auth.clear() }
        assertEquals(true, call("changeVideoUrl", mapOf("url" to "$base/2/master.m3u8")).value)
        idleUntil("second load") { sent("updateDuration").size == 2 }
        assertEquals("Bearer t2", auth.first())

        call("disposePlayer")
        shadowOf(Looper.getMainLooper()).idle()
        // After dispose, 2 s of looper time must add no slider ticks.
        val ticks = sent("updateSlider").size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(ticks, sent("updateSlider").size)
        for (m in listOf("seekTo", "seekBy", "changeVideoUrl", "changeAudio", "setVolume", "changeJwtToken"))
            // Sent without arguments after dispose, each of these answers with error code
            // INVALID_ARGUMENT.
            assertEquals(m, "INVALID_ARGUMENT", call(m).errorCode)
        // An unknown method gets notImplemented.
        assertTrue(call("fly").notImplemented)
    }

    @Test
    fun missingStreamSendsHttpError() {
        createView("$base/missing.m3u8")
        idleUntil("error") { sent("error").isNotEmpty() }
        val error = sent("error").first() as Map<*, *>
        // The error map carries the HTTP status and the body the server sent.
        assertEquals(404, error["httpCode"])
        assertEquals("no such stream", error["responseBody"])
        // Idle states may follow the error, so the last non-idle state is checked.
        assertEquals("error", sent("playerState").last { it != "idle" })
    }

    @Test
    fun screenOffPausesAndPipActionToggles() {
        loaded()
        val context = RuntimeEnvironment.getApplication()
        // The screen-off broadcast must pause playback, which the unchanged position below
        // confirms.
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        val paused = call("getCurrentPosition").value
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(paused, call("getCurrentPosition").value)
        // The picture-in-picture action toggles back to playing, so the position grows.
        context.sendBroadcast(Intent("uz.frameplayer.ACTION_PLAY_PAUSE"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(call("getCurrentPosition").value as Long > paused as Long)
    }

    @Test
    fun disposeAfterTheActivityIsGoneUnregistersThePipReceiver() {
        loaded()
        // The activity is gone before disposePlayer is called.
        controller.pause().stop().destroy()
        call("disposePlayer")
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        // No receiver for the play/pause action is left on the application.
        assertTrue(receivers.none { it.intentFilter.hasAction("uz.frameplayer.ACTION_PLAY_PAUSE") })
    }

    @Test
    fun trackSelectorMatchesLabelThenLanguage() {
        val storage = SyroMexComponents.getInstance(RuntimeEnvironment.getApplication()).storage
        val player = storage.getPlayerPool().acquirePlayer("rules")
        player.setMediaSource(storage.createMediaSource(MediaItem.fromUri("$base/master.m3u8"), true))
        player.prepare()
        // 3 is Player.STATE_READY.
        idleUntil("ready") { player.playbackState == 3 }
        val selector = TrackSelector(player)
        fun audioFor(label: String, language: String): AudioTrack? {
            selector.applyPlaybackParams(PlaybackParams.empty.copy(preferredAudioTrack = AudioTrack(label, language)))
            return selector.extractTracks(player.currentTracks).selectedAudio
        }
        // A label match wins over language: "Main" is chosen although its language is ru and the
        // request asked for en.
        assertEquals(AudioTrack("Main", "ru"), audioFor("Main", "en"))
        // No label matches "Other", so the language picks the en track.
        assertEquals(AudioTrack("English", "en"), audioFor("Other", "en"))
    }

    @Test
    fun a5xxRetriesAndAfterA4xxPlayRetriesWhenTheNetworkIsBack() {
        createView("$base$FLAKY")
        idleUntil("two errors") { sent("error").size == 2 }
        // The 503 was retried, since it counts as recoverable, and the 404 that followed was not.
        assertEquals(listOf(503, 404), sent("error").map { (it as Map<*, *>)["httpCode"] })
        // The 404 paused the player; play from the picture-in-picture action alone loads nothing.
        val context = RuntimeEnvironment.getApplication()
        context.sendBroadcast(Intent("uz.frameplayer.ACTION_PLAY_PAUSE"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Still two requests: playing alone did not reload.
        assertEquals(2, flakyRequests())
        val network = ShadowNetwork.newInstance(1)
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onLost(network); it.onAvailable(network) }
        idleUntil("loaded") { "loaded" in sent("playerState") }
        assertEquals(3, flakyRequests())
    }

    @Test
    fun externalVolumeChangeIsReportedButNotTheViewsOwnEcho() {
        createView("$base/master.m3u8")
        val context = RuntimeEnvironment.getApplication()
        val audio = context.getSystemService(AudioManager::class.java)!!
        fun changeTo(level: Int) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
            context.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        call("setVolume", mapOf("volume" to 1.0))
        changeTo(6)
        // The volume change right after the view's own setVolume counts as its echo and is not
        // reported.
        assertEquals(emptyList<Any>(), sent("onVolumeChanged"))
        Thread.sleep(600) // VolumeObserver's 500 ms window runs on System.currentTimeMillis
        changeTo(6)
        // Reported as level over the stream's maximum, computed in Float and widened to Double to
        // match the received value.
        assertEquals(listOf((6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toDouble()), sent("onVolumeChanged"))
    }

    private companion object {
        /**
         * View id 0 serves both createView and the view's channel name.
         */
        const val VIEW = 0
        /**
         * The path whose first two requests fail, with 503 and then 404.
         */
        const val FLAKY = "/flaky/master.m3u8"
    }
}
