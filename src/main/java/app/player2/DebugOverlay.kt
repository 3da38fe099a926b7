/*
 * Keeps playback diagnostics in a private mutable state and renders them as multi-line text in an
 * inflated overlay. Callers change values only through update, which passes them the inner
 * DebugStateWriter and then redraws. show inflates the overlay on its first call and toggles its
 * visibility on later calls. Nothing is drawn until a view exists.
 */
package app.player2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.playback.AspectRatio
import app.playback.VideoTrack
import syromex.plugin.LayoutIds
import syromex.plugin.ResourceIds
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

class DebugOverlay {
    private val state = MutableState()
    private val updater = DebugStateWriter()
    private var view: View? = null
    /**
     * The lazy value is resolved once and cached, even when it is null. The hasView guard in
     * updateText makes sure the first lookup happens only after view is set.
     */
    private val textView by lazy { findTextView() }

    private fun findTextView(): TextView? {
        return view?.findViewById(ResourceIds.DebugOverlayTextId)
    }

    private fun hasView(): Boolean = view != null

    private fun getScreenResolution(): String {
        // Returns "N/A" when there is no view yet.
        val metrics = view?.context?.resources?.displayMetrics ?: return "N/A"
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    private fun updateText() {
        if (!hasView()) return

        // Empty entries become blank separator lines. Buffer size is bufferAt minus playingAt, so
        // 12000 and 9500 show 2500ms.
        val text = listOf(
            "",
            "Player build 142",
            "",
            "Current position: ${state.playingAt}ms",
            "Buffer size: ${state.bufferAt - state.playingAt}ms",
            "",
            "Has network: ${state.hasNetwork}",
            "Network speed estimate: ${MediaUtils.formatBitrate(state.bitrateEstimate)}",
            "",
            "Player state: ${state.state}",
            "Is playing: ${state.isPlaying}",
            "",
            "Available bitrates: ${state.videoBitrates.joinToString { MediaUtils.formatBitrate(it) }}",
            "Selected bitrate: ${MediaUtils.formatBitrate(state.bitrate)}",
            "Video size: ${state.videoSize}",
            "Aspect ratio: ${state.aspectRatio}",
            "Screen resolution: ${getScreenResolution()}",
        ).joinToString("\n")

        textView?.text = text
    }

    /**
     * Only the first call uses context and container. Later calls ignore them and switch between
     * VISIBLE and GONE.
     */
    fun show(context: Context, container: ViewGroup) {
        if (hasView()) {
            view?.let {
                it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        } else {
            // attachToRoot is false, so the container only supplies layout context here. The
            // overlay is added explicitly below with wrap-content width and full height.
            val overlay = LayoutInflater.from(context).inflate(LayoutIds.DebugOverlayId, container, false)
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT)
            container.addView(overlay, params)
            view = overlay
        }
        updateText()
    }

    /**
     * The text is redrawn after every block, whatever the block changed.
     */
    fun update(block: (DebugStateWriter) -> Unit) {
        block(updater)
        updateText()
    }

    /**
     * Until a writer sets a field, the overlay shows these defaults: zeros, empty strings, false
     * and a null aspect ratio.
     */
    private data class MutableState(
        var playingAt: Long = 0L,
        var bufferAt: Long = 0L,
        var hasNetwork: Boolean = false,
        var state: String = "",
        var isPlaying: Boolean = false,
        var bitrate: Long = 0L,
        var bitrateEstimate: Long = 0L,
        var videoBitrates: List<Long> = emptyList(),
        var videoSize: String = "",
        var aspectRatio: AspectRatio? = null,
    )

    /**
     * Being inner, the writer mutates the enclosing overlay's state. Its setters never redraw;
     * update does that afterwards.
     */
    inner class DebugStateWriter {
        fun setPositions(playingAt: Long, bufferAt: Long) {
            state.playingAt = playingAt
            state.bufferAt = bufferAt
        }

        fun setHasNetwork(hasNetwork: Boolean) {
            state.hasNetwork = hasNetwork
        }

        /**
         * Player state constants map to their names, and any other value becomes "UNKNOWN".
         */
        fun setState(playerState: Int) {
            state.state = when (playerState) {
                Player.STATE_IDLE -> "IDLE"
                Player.STATE_BUFFERING -> "BUFFERING"
                Player.STATE_READY -> "READY"
                Player.STATE_ENDED -> "ENDED"
                else -> "UNKNOWN"
            }
        }

        fun setPlaying(isPlaying: Boolean) {
            state.isPlaying = isPlaying
        }

        fun setBitrate(bitrate: Long) {
            state.bitrate = bitrate
        }

        fun setBitrateEstimate(bitrateEstimate: Long) {
            state.bitrateEstimate = bitrateEstimate
        }

        fun setVideoSize(videoSize: VideoSize) {
            // Stored as width x height text, for example 1920x1080.
            state.videoSize = "${videoSize.width}x${videoSize.height}"
        }

        fun setAspectRatio(aspectRatio: AspectRatio) {
            state.aspectRatio = aspectRatio
        }

        fun setVideoBitrates(tracks: List<VideoTrack>) {
            // Keeps one bitrate per track, in track order.
            state.videoBitrates = tracks.map { it.bitrate.toLong() }
        }
    }
}
