/*
 * Checks player rules on Robolectric's main looper: how ArgParser maps loose channel arguments to
 * tracks and modes, how UpdateTicker spaces ticks as speed changes, and how PlayerPool keeps
 * returned players per name.
 */
package app.player2

import android.os.Handler
import android.os.Looper
import app.frameplayer.ChannelNames.ArgParser
import app.playback.AspectRatio
import app.playback.AudioTrack
import app.playback.RepeatMode
import app.playback.TextTrack
import app.player.ExoPlayerBuilder
import app.player.PlayerPool
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    @Test
    fun argParserKeepsEmptyFieldsAndMapsModes() {
        // A code that is not a string, here 7, comes back as an empty string rather than failing
        // the parse.
        assertEquals(AudioTrack("Main", ""), ArgParser.parseAudioTrack(mapOf("name" to "Main", "code" to 7)))
        // The code off yields TextTrack.empty whatever name comes with it.
        assertEquals(TextTrack.empty, ArgParser.parseSubtitleTrack(mapOf("code" to "off", "name" to "Off")))
        assertEquals(TextTrack("", "de"), ArgParser.parseSubtitleTrack(mapOf("code" to "de")))
        // The name stretch maps to ZOOM, while unknown names fall back to FIT.
        assertEquals(AspectRatio.ZOOM, ArgParser.parseScaleMode("stretch"))
        assertEquals(AspectRatio.FIT, ArgParser.parseScaleMode("bogus"))
        assertEquals(RepeatMode.OFF, ArgParser.parseRepeatMode(null))
    }

    @Test
    fun updateTickerNeverTicksFasterThanItsInterval() {
        val looper = shadowOf(Looper.getMainLooper())
        var ticks = 0
        val ticker = UpdateTicker(Handler(Looper.getMainLooper()), onUpdate = { ticks++ })
        fun after(ms: Long): Int = looper.idleFor(Duration.ofMillis(ms)).let { ticks }

        // At speed 0.5 the first tick waits 2000 ms of looper time: 1999 ms give none, one more
        // gives it.
        ticker.setPlaybackSpeed(0.5f)
        ticker.start()
        assertEquals(0, after(1999))
        assertEquals(1, after(1))
        // At speed 2 the next tick after this restart still takes 1000 ms, so a higher speed does
        // not shorten the gap.
        ticker.setPlaybackSpeed(2f)
        ticker.start()
        assertEquals(1, after(999))
        assertEquals(2, after(1))
        // After dispose no tick comes, even 5000 ms later.
        ticker.dispose()
        assertEquals(2, after(5000))
    }

    @Test
    fun playerPoolReusesPerNameUntilFull() {
        val pool = PlayerPool(ExoPlayerBuilder(RuntimeEnvironment.getApplication()), 1)
        val a = pool.acquirePlayer("a")
        pool.returnPlayer(a, "a")
        val b = pool.acquirePlayer("b")
        assertNotSame(a, b)
        assertSame(a, pool.acquirePlayer("a"))
        pool.returnPlayer(a, "a")
        // The pool holds one player already, so b is released rather than kept.
        pool.returnPlayer(b, "b")
        // b was released, so acquiring it builds a new player.
        assertNotSame(b, pool.acquirePlayer("b"))
        assertSame(a, pool.acquirePlayer("a"))
    }
}
