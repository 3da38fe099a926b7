package scratchplayer

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.database.DatabaseProvider
import androidx.media3.datasource.HttpDataSource
import app.player.MediaSourceProvider
import com.sun.net.httpserver.HttpServer
import h2.AnalyticsListener
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import syromex.plugin.SyroMexConfiguration
import w1.i0_2
import w1.k0_2
import w1.u0_2
import w1.y0_2

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerScratchTest {
    private val files = mapOf(
        "/hls/master.m3u8" to """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="English",LANGUAGE="en",URI="audio/en.m3u8"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="Français",LANGUAGE="fr",URI="audio/fr.m3u8"
            #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="sub",NAME="Deutsch",LANGUAGE="de",URI="sub/de.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS="avc1.4d401e,mp4a.40.2",AUDIO="aud"
            low/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720,AUDIO="aud"
            high/index.m3u8
        """.trimIndent(),
        "/hls/low/index.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXT-X-ENDLIST\n",
        "/hls/high/index.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXTINF:2.5,\nc.ts\n#EXT-X-ENDLIST\n",
        "/plain.bin" to "x".repeat(3000),
    )
    private val requests = mutableListOf<String>()

    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timeout" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun plays() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            synchronized(requests) { requests += ex.requestURI.path }
            val body = files[ex.requestURI.path]?.toByteArray() ?: "no such file".toByteArray()
            ex.sendResponseHeaders(if (files.containsKey(ex.requestURI.path)) 200 else 404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val context = RuntimeEnvironment.getApplication()
        val meter = z2.j_2.b_2(context).c("app").a()
        val upstream = e2.a_2.b_2(zd.x_2.a_2().d()).c(meter)
        val db = object : DatabaseProvider {
            val d = SQLiteDatabase.create(null)
            override fun getWritableDatabase() = d
            override fun getReadableDatabase() = d
        }
        val provider = MediaSourceProvider(context, db, upstream, meter, g2.t(context).j(),
            SyroMexConfiguration.BufferConfig(2, 50000, 3000, 2500, 5000, 1L shl 20, false))

        val events = mutableListOf<String>()
        val player = provider.getPlayerPool().acquirePlayer("m")
        player.H(object : k0_2.d_2 {
            override fun O(state: Int) { events += "O$state" }
            override fun Z(error: i0_2) { events += "Z" }
            override fun d(videoSize: y0_2) { events += "d${videoSize.a}x${videoSize.b}" }
            override fun f0(tracks: u0_2) { events += "f0" }
            override fun s0(isPlaying: Boolean) { events += "s0$isPlaying" }
        })
        player.P(object : AnalyticsListener {
            override fun Q(eventTime: AnalyticsListener.EventTime, format: w1.Format, decoderReuseEvaluation: g2.DecoderReuseEvaluation?) {
                events += "Q${format.i}"
            }
        })
        player.z(player.j0().a().O("fr").D())
        player.J(provider.createMediaSource(MediaItem.fromUri("$base/hls/master.m3u8"), true))
        player.a()
        player.i()
        assertEquals(2, player.S())
        idleUntil { player.S() == 3 }
        println("events=$events requests=$requests")
        assertEquals(listOf("O2", "f0", "O3", "s0true", "d1280x720", "Q2400000"), events)
        assertEquals(10500L, player.f0())
        val groups = player.T().a()
        println(groups)
        assertEquals(3, groups.size)
        assertEquals(listOf(false, true), (0 until groups[1].a).map { groups[1].g(it) })
        assertEquals(listOf(false), (0 until groups[2].a).map { groups[2].g(it) })
        println("bitrate estimate=${meter.getBitrateEstimate()}")
        check(meter.getBitrateEstimate() > 0)

        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(4000))
        assertEquals(4000L, player.q0())
        assertEquals(7000L, player.Q())
        assertEquals(66, player.q())
        player.d(w1.j0_2(2f, 1f))
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(6000L, player.q0())
        player.e()
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(6000L, player.q0())
        player.i()
        looper.idle()
        events.clear()
        looper.idleFor(Duration.ofMillis(3000))
        assertEquals(4, player.S())
        assertEquals(10500L, player.q0())
        assertEquals(listOf("O4", "s0false"), events)

        // seek back, loop with repeat mode 1
        player.a0(1)
        player.E(10000)
        looper.idleFor(Duration.ofMillis(500))
        println("looping pos=${player.q0()} state=${player.S()}")
        assertEquals(3, player.S())
        assertEquals(500L, player.q0())

        // bitrate bounds -> variant switch
        events.clear()
        val sel = player.p()
        sel.n0(sel.I().y0(1000000).z0(0))
        looper.idle()
        assertEquals(listOf("f0", "d640x360", "Q800000"), events)

        // text override
        val textGroup = player.T().a()[2].a()
        player.z(player.j0().a().E().C(w1.s0_2(textGroup, 0)).D())
        assertEquals(true, player.T().a()[2].g(0))

        // plain body
        player.J(q(provider, "$base/plain.bin"))
        idleUntil { player.S() == 3 }
        assertEquals(3000L, player.f0())
        assertEquals(0, player.T().a().size)

        // 404
        events.clear()
        val p2 = provider.getPlayerPool().acquirePlayer("x")
        p2.H(object : k0_2.d_2 {
            override fun O(state: Int) { events += "O$state" }
            override fun Z(error: i0_2) { events += "Z" }
        })
        p2.J(provider.createMediaSource(MediaItem.fromUri("$base/hls/missing.m3u8"), true))
        p2.a()
        idleUntil { p2.S() == 1 }
        val cause = p2.b()!!.cause as HttpDataSource.InvalidResponseCodeException
        assertEquals(404, cause.responseCode)
        assertEquals("no such file", String(cause.responseBody))
        assertEquals(listOf("O2", "Z", "O1"), events)
        server.stop(0)
    }

    private fun q(provider: MediaSourceProvider, url: String) = provider.createMediaSource(MediaItem.fromUri(url), false)
}
