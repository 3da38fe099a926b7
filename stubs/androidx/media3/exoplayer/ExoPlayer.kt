// Stand-in for Media3's ExoPlayer, built with ExoPlayer.Builder. Nothing is decoded or rendered.
// prepare reads the media source's URI through its DataSource.Factory on a background thread:
// - an HLS master playlist (#EXTM3U with EXT-X-STREAM-INF) gives one video group (a format per
//   variant: BANDWIDTH, RESOLUTION, NAME), one audio group and one text group (a format per
//   EXT-X-MEDIA of TYPE AUDIO / SUBTITLES: NAME, LANGUAGE); the track selector picks the tracks;
//   the duration is the sum of EXTINF in the media playlist of the variant selected then (its URI
//   resolved against the master's);
// - a media playlist (#EXTM3U without variants) gives no tracks and the sum of its EXTINF;
// - any other body is one progressive item with no tracks whose duration in ms is its length in
//   bytes.
// States follow Player.STATE_*. Listeners are told on the main looper. While
// playing (play requested and ready) the position follows android.os.SystemClock at the set speed
// and ends at the duration, or goes back to 0 when the repeat mode is not 0. A failure while
// reading becomes a PlaybackException whose cause is the exception thrown (an IOException, or
// HttpDataSource.InvalidResponseCodeException for a status of 400 or more); the player goes idle.
// c, n0 and n are calls whose purpose the project does not show, named as it calls them.
package androidx.media3.exoplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.TrackSelector
import androidx.media3.exoplayer.upstream.BandwidthMeter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.roundToLong

/**
 * A class here, where Media3's ExoPlayer is an interface and ExoPlayer.Builder returns an
 * implementation of it.
 */
class ExoPlayer private constructor(builder: Builder) : Player {
    class Builder(val context: Context) {
        internal var loadControl: LoadControl = DefaultLoadControl.Builder().build()
        internal var renderersFactory: RenderersFactory? = null
        internal var bandwidthMeter: BandwidthMeter? = null
        internal var trackSelector: TrackSelector? = null
        internal var mediaSourceFactory: MediaSource.Factory? = null

        fun setLoadControl(loadControl: LoadControl) = apply { this.loadControl = loadControl }

        fun setRenderersFactory(renderersFactory: RenderersFactory) = apply { this.renderersFactory = renderersFactory }

        fun setBandwidthMeter(bandwidthMeter: BandwidthMeter) = apply { this.bandwidthMeter = bandwidthMeter }

        fun setTrackSelector(trackSelector: TrackSelector) = apply { this.trackSelector = trackSelector }

        fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory) = apply { this.mediaSourceFactory = mediaSourceFactory }

        fun build() = ExoPlayer(this)
    }

    private class Loaded(val durationMs: Long, val groups: List<TrackGroup>)

    val renderersFactory = builder.renderersFactory
    val bandwidthMeter = builder.bandwidthMeter
    val mediaSourceFactory = builder.mediaSourceFactory
    private val loadControl = builder.loadControl
    /**
     * Always the main looper here; Media3's player calls listeners on its application looper,
     * which is the creating thread's looper unless one is set.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<Player.Listener>()
    private val analyticsListeners = ArrayList<AnalyticsListener>()
    /** The selector given to the builder, or a DefaultTrackSelector: the one kind this player runs. */
    private val selector = (builder.trackSelector as? DefaultTrackSelector ?: DefaultTrackSelector()).also { it.onChange = ::reselect }

    /**
     * When the builder was given a selector of another kind, this returns the DefaultTrackSelector
     * in use instead, while Media3 returns the selector it was given.
     */
    val trackSelector: TrackSelector?
        get() = selector
    private val endCheck = Runnable { onEndCheck() }

    private var audioAttributes = AudioAttributes.DEFAULT
    private var seekParameters: SeekParameters? = null
    private var source: MediaSource? = null
    private var generation = 0
    var playbackState = Player.STATE_IDLE
        private set

    /** The error that made the player idle, or null. */
    var playerError: PlaybackException? = null
        private set

    var playWhenReady = false
        set(value) {
            field = value
            updatePlaying()
        }

    var isPlaying = false
        private set

    /** 0 off; any other mode loops the one item. */
    var repeatMode = 0
        set(value) {
            if (value == field) return
            field = value
            notify { it.onRepeatModeChanged(value) }
        }

    /** From 0 to 1. */
    var volume = 1f
        set(value) {
            field = value.coerceIn(0f, 1f)
        }

    var playbackParameters = PlaybackParameters(1f, 1f)
        set(value) {
            rebase()
            field = value
            scheduleEnd()
        }
    private var durationMs = C.TIME_UNSET
    private var positionMs = 0L
    private var anchorMs = SystemClock.elapsedRealtime()
    private var groups = emptyList<TrackGroup>()
    var currentTracks = Tracks(emptyList())
        private set
    private var videoFormat: Format? = null
    private var videoSize = VideoSize(0, 0)

    /** Kept; there is no audio focus to handle. */
    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        this.audioAttributes = audioAttributes
    }

    /**
     * A listener added twice is told of each event twice here; Media3 keeps one entry per
     * listener.
     */
    fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    fun addAnalyticsListener(listener: AnalyticsListener) {
        analyticsListeners += listener
    }

    fun removeAnalyticsListener(listener: AnalyticsListener) {
        analyticsListeners -= listener
    }

    var trackSelectionParameters: TrackSelectionParameters
        get() = selector.parameters
        set(value) {
            selector.parameters = value
        }

    /** Drops the current media; a prepared player loads the new one. */
    fun setMediaSource(mediaSource: MediaSource) {
        clearMedia()
        source = mediaSource
        if (playbackState != Player.STATE_IDLE) load()
    }

    /** Drops the media; a prepared player ends. */
    fun clearMediaItems() {
        clearMedia()
        source = null
        if (playbackState != Player.STATE_IDLE) setState(Player.STATE_ENDED)
    }

    /** From idle, clears the error and loads the media source. */
    fun prepare() {
        // Without a source the player stays idle here; Media3's prepare with no media goes to
        // STATE_ENDED instead.
        if (playbackState == Player.STATE_IDLE && source != null) {
            playerError = null
            load()
        }
    }

    fun play() {
        playWhenReady = true
    }

    fun pause() {
        playWhenReady = false
    }

    /** Idle, error cleared, the media kept for a later prepare. */
    fun stop() {
        generation++
        playerError = null
        setState(Player.STATE_IDLE)
    }

    /** Stops and forgets all listeners. */
    fun release() {
        stop()
        listeners.clear()
        analyticsListeners.clear()
        handler.removeCallbacks(endCheck)
    }

    /** Calls whose purpose the project does not show: taken, nothing more. */
    fun c(value: Any?) {}

    fun n0(value: Any?) {}

    fun n() {}

    /** In ms. */
    fun seekTo(positionMs: Long) {
        this.positionMs = if (durationMs == C.TIME_UNSET) positionMs.coerceAtLeast(0) else positionMs.coerceIn(0, durationMs)
        anchorMs = SystemClock.elapsedRealtime()
        // Jumps from ended straight to ready and never buffers after a seek, while Media3's player
        // passes through STATE_BUFFERING.
        if (playbackState == Player.STATE_ENDED && this.positionMs < durationMs) setState(Player.STATE_READY) else scheduleEnd()
    }

    /** Kept; seeks are exact. */
    fun setSeekParameters(seekParameters: SeekParameters) {
        this.seekParameters = seekParameters
    }

    /** In ms. */
    val currentPosition: Long
        get() {
            if (!isPlaying) return positionMs
            val position = positionMs + ((SystemClock.elapsedRealtime() - anchorMs) * playbackParameters.speed).toLong()
            return if (durationMs == C.TIME_UNSET) position else position.coerceAtMost(durationMs)
        }

    /** In ms, or C.TIME_UNSET while not known. */
    val duration: Long
        get() = durationMs

    /** Up to the load control's maxBufferMs ahead, once ready or ended. */
    val bufferedPosition: Long
        get() =
            if ((playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) && durationMs != C.TIME_UNSET) {
                minOf(durationMs, currentPosition + loadControl.maxBufferMs)
            } else {
                currentPosition
            }

    /** Of the duration. */
    val bufferedPercentage: Int
        get() = if (durationMs == C.TIME_UNSET || durationMs <= 0) 0 else (bufferedPosition * 100 / durationMs).toInt()

    private fun setState(newState: Int) {
        rebase()
        if (newState != playbackState) {
            playbackState = newState
            notify { it.onPlaybackStateChanged(newState) }
        }
        updatePlaying()
    }

    private fun updatePlaying() {
        val now = playWhenReady && playbackState == Player.STATE_READY
        if (now != isPlaying) {
            rebase()
            isPlaying = now
            notify { it.onIsPlayingChanged(now) }
        }
        scheduleEnd()
    }

    private fun rebase() {
        positionMs = currentPosition
        anchorMs = SystemClock.elapsedRealtime()
    }

    private fun scheduleEnd() {
        handler.removeCallbacks(endCheck)
        if (isPlaying && durationMs != C.TIME_UNSET && playbackParameters.speed > 0) {
            handler.postDelayed(endCheck, ceil((durationMs - currentPosition) / playbackParameters.speed).toLong())
        }
    }

    private fun onEndCheck() {
        if (!isPlaying || currentPosition < durationMs) {
            scheduleEnd()
        } else if (repeatMode != 0 && durationMs > 0) {
            positionMs = 0
            anchorMs = SystemClock.elapsedRealtime()
            scheduleEnd()
        } else {
            setState(Player.STATE_ENDED)
        }
    }

    private fun notify(event: (Player.Listener) -> Unit) {
        handler.post { listeners.toList().forEach(event) }
    }

    private fun clearMedia() {
        generation++
        durationMs = C.TIME_UNSET
        positionMs = 0
        anchorMs = SystemClock.elapsedRealtime()
        groups = emptyList()
        select()
    }

    private fun load() {
        val source = source ?: return
        val loading = ++generation
        videoFormat = null
        videoSize = VideoSize(0, 0)
        setState(Player.STATE_BUFFERING)
        thread(isDaemon = true, name = "ExoPlayer-load") {
            val result = runCatching { read(source) }
            handler.post { if (loading == generation) onLoaded(result) }
        }
    }

    private fun onLoaded(result: Result<Loaded>) {
        val loaded = result.getOrElse { cause ->
            val playbackError = PlaybackException("Source error", cause)
            playerError = playbackError
            notify { it.onPlayerError(playbackError) }
            setState(Player.STATE_IDLE)
            return
        }
        durationMs = loaded.durationMs
        positionMs = positionMs.coerceAtMost(durationMs)
        groups = loaded.groups
        val videoChanged = select()
        setState(Player.STATE_READY)
        if (videoChanged) announceVideoFormat()
    }

    /** Re-selects after the parameters changed. */
    private fun reselect() {
        if (select()) announceVideoFormat()
    }

    /** Applies the track selector's choice; true when the selected video format changed. */
    private fun select(): Boolean {
        val chosen = selector.select(groups)
        val selected = Tracks(groups.mapIndexed { g, group -> Tracks.Group(group, List(group.length) { it == chosen[g] }) })
        if (selected != currentTracks) {
            currentTracks = selected
            notify { it.onTracksChanged(selected) }
        }
        val video = groups.indices.firstOrNull { groups[it].getFormat(0).sampleMimeType.orEmpty().startsWith("video/") }
            ?.let { groups[it].formats.getOrNull(chosen[it]) }
        val changed = video != videoFormat
        videoFormat = video
        return changed && video != null
    }

    private fun announceVideoFormat() {
        val format = videoFormat ?: return
        val size = VideoSize(format.width, format.height)
        if (format.width > 0 && format.height > 0 && size != videoSize) {
            videoSize = size
            notify { it.onVideoSizeChanged(size) }
        }
        val eventTime = AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), currentPosition)
        handler.post { analyticsListeners.toList().forEach { it.onVideoInputFormatChanged(eventTime, format, null) } }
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
                // The MIME type is fixed at video/avc whatever the CODECS attribute says, while
                // Media3 derives it from CODECS.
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
        val groups = listOf(variants.map { it.first }, audio, text).filter { it.isNotEmpty() }.map { TrackGroup(it) }
        if (variants.isEmpty()) return Loaded(extinfSumMs(lines), groups)

        // Picks one variant once, at load; Media3 switches between variants as bandwidth changes
        // unless an override or a bitrate bound fixes one.
        val variant = variants[selector.select(groups)[0]].second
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
        val ATTRIBUTE = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")
    }
}
