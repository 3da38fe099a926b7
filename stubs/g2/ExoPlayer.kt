// Stand-in for Media3's ExoPlayer (g2.ExoPlayer, also named g2.w_2), built with
// ExoPlayer.b_2(context).u(loadControl).w(renderersFactory).t(bandwidthMeter).x(analyticsCollector)
// .v(mediaSourceFactory).j(). Short members as the project calls them (see each one's comment).
// Nothing is decoded or rendered. prepare (a) reads the media source's URI through its
// DataSource.Factory on a background thread:
// - an HLS master playlist (#EXTM3U with EXT-X-STREAM-INF) gives one video group (a format per
//   variant: BANDWIDTH, RESOLUTION, NAME), one audio group and one text group (a format per
//   EXT-X-MEDIA of TYPE AUDIO / SUBTITLES: NAME, LANGUAGE); the track selector picks the tracks;
//   the duration is the sum of EXTINF in the media playlist of the variant selected then (its URI
//   resolved against the master's);
// - a media playlist (#EXTM3U without variants) gives no tracks and the sum of its EXTINF;
// - any other body is one progressive item with no tracks whose duration in ms is its length in
//   bytes.
// States 1 idle, 2 buffering, 3 ready, 4 ended. Listeners are told on the main looper. While
// playing (play requested and ready) the position follows android.os.SystemClock at the set speed
// and ends at the duration, or goes back to 0 when the repeat mode is not 0. A failure while
// reading becomes a w1.i0_2 whose cause is the exception thrown (an IOException, or
// HttpDataSource.InvalidResponseCodeException for a status of 400 or more); the player goes idle.
package g2

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.MediaSource
import h2.AnalyticsListener
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.roundToLong
import w1.Format
import w1.d_2
import w1.i0_2
import w1.j0_2
import w1.k0_2
import w1.r0_2
import w1.u0_2
import w1.y0_2
import y2.DefaultTrackSelector
import y2.f0_2
import androidx.media3.exoplayer.upstream.BandwidthMeter

class ExoPlayer private constructor(builder: b_2) : k0_2 {
    class b_2(val context: Context) {
        internal var loadControl: z1_2 = r_2.a_2().a()
        internal var renderersFactory: RenderersFactory? = null
        internal var bandwidthMeter: BandwidthMeter? = null
        internal var analyticsCollector: f0_2? = null
        internal var mediaSourceFactory: MediaSource.Factory? = null

        fun u(loadControl: z1_2) = apply { this.loadControl = loadControl }

        fun w(renderersFactory: RenderersFactory) = apply { this.renderersFactory = renderersFactory }

        fun t(bandwidthMeter: BandwidthMeter) = apply { this.bandwidthMeter = bandwidthMeter }

        fun x(analyticsCollector: f0_2) = apply { this.analyticsCollector = analyticsCollector }

        fun v(mediaSourceFactory: MediaSource.Factory) = apply { this.mediaSourceFactory = mediaSourceFactory }

        fun j() = ExoPlayer(this)
    }

    private class Loaded(val durationMs: Long, val groups: List<r0_2>)

    val renderersFactory = builder.renderersFactory
    val bandwidthMeter = builder.bandwidthMeter
    val mediaSourceFactory = builder.mediaSourceFactory
    private val loadControl = builder.loadControl
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<k0_2.d_2>()
    private val analyticsListeners = ArrayList<AnalyticsListener>(listOfNotNull(builder.analyticsCollector))
    private val trackSelector = DefaultTrackSelector().also { it.onChange = ::reselect }
    private val endCheck = Runnable { onEndCheck() }

    private var audioAttributes = d_2.g
    private var seekParameters: f3_2? = null
    private var source: MediaSource? = null
    private var generation = 0
    private var state = 1
    private var error: i0_2? = null
    private var playWhenReady = false
    private var playing = false
    private var repeatMode = 0
    private var volume = 1f
    private var parameters = j0_2(1f, 1f)
    private var durationMs = TIME_UNSET
    private var positionMs = 0L
    private var anchorMs = SystemClock.elapsedRealtime()
    private var groups = emptyList<r0_2>()
    private var tracks = u0_2(emptyList())
    private var videoFormat: Format? = null
    private var videoSize = y0_2(0, 0)

    /** setAudioAttributes: kept; there is no audio focus to handle. */
    fun D(audioAttributes: d_2, handleAudioFocus: Boolean) {
        this.audioAttributes = audioAttributes
    }

    /** addListener. */
    fun H(listener: k0_2.d_2) {
        listeners += listener
    }

    /** addAnalyticsListener. */
    fun P(listener: AnalyticsListener) {
        analyticsListeners += listener
    }

    /** removeAnalyticsListener. */
    fun r(listener: AnalyticsListener) {
        analyticsListeners -= listener
    }

    /** The track selector. */
    fun p(): DefaultTrackSelector = trackSelector

    /** Track selection parameters, get (j0) and set (z). */
    fun j0(): TrackSelectionParameters = trackSelector.parameters

    fun z(parameters: TrackSelectionParameters) {
        trackSelector.parameters = parameters
    }

    /** setMediaSource: drops the current media; a prepared player loads the new one. */
    fun J(mediaSource: MediaSource) {
        clearMedia()
        source = mediaSource
        if (state != 1) load()
    }

    /** clearMediaItems: drops the media; a prepared player ends. */
    fun G() {
        clearMedia()
        source = null
        if (state != 1) setState(4)
    }

    /** prepare: from idle, clears the error and loads the media source. */
    fun a() {
        if (state == 1 && source != null) {
            error = null
            load()
        }
    }

    /** play (i), pause (e), and M: setPlayWhenReady. */
    fun i() = setPlayWhenReady(true)

    fun e() = setPlayWhenReady(false)

    fun M(playWhenReady: Boolean) = setPlayWhenReady(playWhenReady)

    /** stop: idle, error cleared, the media kept for a later prepare. */
    fun stop() {
        generation++
        error = null
        setState(1)
    }

    /** release: stops and forgets all listeners. */
    fun release() {
        stop()
        listeners.clear()
        analyticsListeners.clear()
        handler.removeCallbacks(endCheck)
    }

    /** Calls whose purpose the code does not show: taken, nothing more. */
    fun c(value: Any?) {}

    fun n0(value: Any?) {}

    fun n() {}

    /** seekTo, in ms. */
    fun E(positionMs: Long) {
        this.positionMs = if (durationMs == TIME_UNSET) positionMs.coerceAtLeast(0) else positionMs.coerceIn(0, durationMs)
        anchorMs = SystemClock.elapsedRealtime()
        if (state == 4 && this.positionMs < durationMs) setState(3) else scheduleEnd()
    }

    /** setSeekParameters: kept; seeks are exact. */
    fun L(seekParameters: f3_2) {
        this.seekParameters = seekParameters
    }

    /** Current position, in ms. */
    fun q0(): Long {
        if (!playing) return positionMs
        val position = positionMs + ((SystemClock.elapsedRealtime() - anchorMs) * parameters.a).toLong()
        return if (durationMs == TIME_UNSET) position else position.coerceAtMost(durationMs)
    }

    /** Duration in ms, or C.TIME_UNSET while not known. */
    fun f0(): Long = durationMs

    /** Buffered position: up to the load control's maxBufferMs ahead, once ready or ended. */
    fun Q(): Long =
        if ((state == 3 || state == 4) && durationMs != TIME_UNSET) minOf(durationMs, q0() + loadControl.maxBufferMs) else q0()

    /** Buffered percentage of the duration. */
    fun q(): Int = if (durationMs == TIME_UNSET || durationMs <= 0) 0 else (Q() * 100 / durationMs).toInt()

    /** Playback state. */
    fun S(): Int = state

    /** isPlaying. */
    fun V(): Boolean = playing

    /** playWhenReady. */
    fun m(): Boolean = playWhenReady

    /** The error that made the player idle, or null. */
    fun b(): i0_2? = error

    /** Playback parameters, get (g) and set (d). */
    fun g(): j0_2 = parameters

    fun d(parameters: j0_2) {
        rebase()
        this.parameters = parameters
        scheduleEnd()
    }

    /** setRepeatMode: 0 off; any other mode loops the one item. */
    fun a0(repeatMode: Int) {
        if (repeatMode == this.repeatMode) return
        this.repeatMode = repeatMode
        notify { it.b0(repeatMode) }
    }

    /** Volume, get (x) and set (f), from 0 to 1. */
    fun x(): Float = volume

    fun f(volume: Float) {
        this.volume = volume.coerceIn(0f, 1f)
    }

    /** Current tracks. */
    fun T(): u0_2 = tracks

    private fun setPlayWhenReady(value: Boolean) {
        playWhenReady = value
        updatePlaying()
    }

    private fun setState(newState: Int) {
        rebase()
        if (newState != state) {
            state = newState
            notify { it.O(newState) }
        }
        updatePlaying()
    }

    private fun updatePlaying() {
        val now = playWhenReady && state == 3
        if (now != playing) {
            rebase()
            playing = now
            notify { it.s0(now) }
        }
        scheduleEnd()
    }

    private fun rebase() {
        positionMs = q0()
        anchorMs = SystemClock.elapsedRealtime()
    }

    private fun scheduleEnd() {
        handler.removeCallbacks(endCheck)
        if (playing && durationMs != TIME_UNSET && parameters.a > 0) {
            handler.postDelayed(endCheck, ceil((durationMs - q0()) / parameters.a).toLong())
        }
    }

    private fun onEndCheck() {
        if (!playing || q0() < durationMs) {
            scheduleEnd()
        } else if (repeatMode != 0 && durationMs > 0) {
            positionMs = 0
            anchorMs = SystemClock.elapsedRealtime()
            scheduleEnd()
        } else {
            setState(4)
        }
    }

    private fun notify(event: (k0_2.d_2) -> Unit) {
        handler.post { listeners.toList().forEach(event) }
    }

    private fun clearMedia() {
        generation++
        durationMs = TIME_UNSET
        positionMs = 0
        anchorMs = SystemClock.elapsedRealtime()
        groups = emptyList()
        select()
    }

    private fun load() {
        val source = source ?: return
        val loading = ++generation
        videoFormat = null
        videoSize = y0_2(0, 0)
        setState(2)
        thread(isDaemon = true, name = "ExoPlayer-load") {
            val result = runCatching { read(source) }
            handler.post { if (loading == generation) onLoaded(result) }
        }
    }

    private fun onLoaded(result: Result<Loaded>) {
        val loaded = result.getOrElse { cause ->
            val playbackError = i0_2("Source error", cause)
            error = playbackError
            notify { it.Z(playbackError) }
            setState(1)
            return
        }
        durationMs = loaded.durationMs
        positionMs = positionMs.coerceAtMost(durationMs)
        groups = loaded.groups
        val videoChanged = select()
        setState(3)
        if (videoChanged) announceVideoFormat()
    }

    /** Re-selects after the parameters changed. */
    private fun reselect() {
        if (select()) announceVideoFormat()
    }

    /** Applies the track selector's choice; true when the selected video format changed. */
    private fun select(): Boolean {
        val chosen = trackSelector.select(groups)
        val selected = u0_2(groups.mapIndexed { g, group -> u0_2.Group(group, List(group.a) { it == chosen[g] }) })
        if (selected != tracks) {
            tracks = selected
            notify { it.f0(selected) }
        }
        val video = groups.indices.firstOrNull { groups[it].a(0).m.orEmpty().startsWith("video/") }
            ?.let { groups[it].formats.getOrNull(chosen[it]) }
        val changed = video != videoFormat
        videoFormat = video
        return changed && video != null
    }

    private fun announceVideoFormat() {
        val format = videoFormat ?: return
        val size = y0_2(format.r, format.s)
        if (format.r > 0 && format.s > 0 && size != videoSize) {
            videoSize = size
            notify { it.d(size) }
        }
        val eventTime = AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), q0())
        handler.post { analyticsListeners.toList().forEach { it.Q(eventTime, format, null) } }
    }

    /** Runs on the loading thread. */
    private fun read(source: MediaSource): Loaded {
        val uri = source.mediaItem.localConfiguration?.uri ?: throw IOException("No URI")
        val body = fetch(source.dataSourceFactory, uri)
        val lines = String(body, Charsets.UTF_8).lines().map { it.trim() }
        if (lines.first().removePrefix("\uFEFF") != "#EXTM3U") return Loaded(body.size.toLong(), emptyList())

        val variants = ArrayList<Pair<Format, String>>()
        val audio = ArrayList<Format>()
        val text = ArrayList<Format>()
        lines.forEachIndexed { n, line ->
            val attrs = ATTRIBUTE.findAll(line.substringAfter(':')).associate { it.groupValues[1] to it.groupValues[2].trim('"') }
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                val resolution = attrs["RESOLUTION"]?.split('x')
                val format = Format(
                    attrs["NAME"], null, attrs["BANDWIDTH"]?.toIntOrNull() ?: -1,
                    resolution?.getOrNull(0)?.toIntOrNull() ?: -1, resolution?.getOrNull(1)?.toIntOrNull() ?: -1, "video/avc",
                )
                lines.drop(n + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }?.let { variants += format to it }
            } else if (line.startsWith("#EXT-X-MEDIA:") && attrs["TYPE"] == "AUDIO") {
                audio += Format(attrs["NAME"], attrs["LANGUAGE"], -1, -1, -1, "audio/mp4a-latm")
            } else if (line.startsWith("#EXT-X-MEDIA:") && attrs["TYPE"] == "SUBTITLES") {
                text += Format(attrs["NAME"], attrs["LANGUAGE"], -1, -1, -1, "text/vtt")
            }
        }
        val groups = listOf(variants.map { it.first }, audio, text).filter { it.isNotEmpty() }.map { r0_2(it) }
        if (variants.isEmpty()) return Loaded(extinfSumMs(lines), groups)

        val variant = variants[trackSelector.select(groups)[0]].second
        val mediaUri = Uri.parse(URI(uri.toString()).resolve(variant).toString())
        return Loaded(extinfSumMs(String(fetch(source.dataSourceFactory, mediaUri), Charsets.UTF_8).lines()), groups)
    }

    private fun extinfSumMs(lines: List<String>): Long =
        (lines.filter { it.startsWith("#EXTINF:") }
            .sumOf { it.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0 } * 1000).roundToLong()

    private fun fetch(factory: DataSource.Factory, uri: Uri): ByteArray {
        val dataSource = factory.createDataSource()
        val out = ByteArrayOutputStream()
        try {
            dataSource.open(DataSpec(uri))
            val buffer = ByteArray(8192)
            while (true) {
                val count = dataSource.read(buffer, 0, buffer.size)
                if (count < 0) break
                out.write(buffer, 0, count)
            }
        } finally {
            dataSource.close()
        }
        return out.toByteArray()
    }

    private companion object {
        /** C.TIME_UNSET. */
        const val TIME_UNSET = -9223372036854775807L
        val ATTRIBUTE = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")
    }
}
