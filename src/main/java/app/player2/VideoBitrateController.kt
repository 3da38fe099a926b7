package app.player2

import android.content.Context
import android.util.Log
import app.playback.VideoTrack
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

/**
 * Keeps automatic mode capped at the highest bitrate whose resolution fits the screen; a fixed
 * choice bypasses that cap.
 */
class VideoBitrateController(
    context: Context,
    private val player: ExoPlayer,
    private val debugInfo: DebugOverlay,
    private val onBitrateChanged: (autoBitrateEnabled: Boolean, bitrate: Int) -> Unit
) : AnalyticsListener, Disposable {

    private var autoBitrate = true
    /**
     * Maximum bitrate allowed in automatic (ABR) mode.
     * Set to Int.MAX_VALUE by default (no limit). Manual selection is not limited by this value.
     */
    private var maxAllowedAutoBitrate: Int = Int.MAX_VALUE
    private val screenWidth: Int
    private val screenHeight: Int

    init {
        player.addAnalyticsListener(this)

        val displayMetrics = context.resources.displayMetrics
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        Log.d(TAG, "Screen resolution: ${screenWidth}x$screenHeight")
        // Starts in automatic mode with no cap, since no track list has been seen yet, so
        // onBitrateChanged fires during construction with (true, -1).
        setVideoBitrate(-1)
    }

    companion object {
        private val TAG = VideoBitrateController::class.java.simpleName
    }

    /**
     * Check if track resolution fits the device screen.
     * Returns true if the track's resolution does not exceed screen dimensions.
     */
    private fun isWithinScreen(track: VideoTrack): Boolean {
        val trackWidth = track.width
        val trackHeight = track.height

        if (trackWidth <= 0 || trackHeight <= 0) {
            // If resolution is not known, don't filter out the track
            return true
        }

        val fitsNormal =
            trackWidth <= screenWidth && trackHeight <= screenHeight

        // Checking both orientations gives the same answer after rotation. On a 1080x2340 screen a
        // 1920x1080 track fits only rotated, and 3840x2160 fits neither.
        val fitsRotated =
            trackWidth <= screenHeight && trackHeight <= screenWidth

        val fits = fitsNormal || fitsRotated

        if (!fits) {
            Log.d(
                TAG,
                "Filtering out track with resolution ${trackWidth}x$trackHeight " +
                        "(screen: ${screenWidth}x$screenHeight)"
            )
        }

        return fits
    }

    /**
     * Update maxAllowedAutoBitrate so that the automatic (ABR) mode
     * cannot select variants above the screen resolution.
     */
    private fun updateMaxAutoBitrate(videoTracks: List<VideoTrack>) {
        // Tracks of 1.2M at 1280x720, 3M at 1920x1080 and 8M at 3840x2160 on a 1080x2340 screen
        // give a cap of 3M. An empty list, or one where nothing fits, removes the cap.
        val maxBitrate = videoTracks
            .filter { isWithinScreen(it) }
            .maxOfOrNull { it.bitrate }
            ?: Int.MAX_VALUE

        // Re-applying only on change, and only in automatic mode, leaves a manual choice
        // untouched.
        if (maxBitrate != maxAllowedAutoBitrate) {
            maxAllowedAutoBitrate = maxBitrate
            Log.d(TAG, "maxAllowedAutoBitrate changed to ${MediaUtils.formatBitrate(maxAllowedAutoBitrate)}")

            // If currently in AUTO mode – refresh the ABR constraint immediately
            if (autoBitrate) {
                setVideoBitrate(-1)
            }
        }
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // The overlay shows format.bitrate for every format; the callback below runs only in automatic
        // mode.
        debugInfo.update { it.setBitrate(format.bitrate.toLong()) }
        if (!autoBitrate) {
            Log.d(TAG, "Bitrate listener is disabled")
            return
        }
        val bitrate = format.bitrate
        Log.d(TAG, "bitrate changed ${MediaUtils.formatBitrate(bitrate)}")
        onBitrateChanged(autoBitrate, bitrate)
    }

    override fun dispose() {
        player.removeAnalyticsListener(this)
    }

    fun setVideoBitrate(bitrate: Int) {
        // Without a DefaultTrackSelector nothing changes: not the mode, and no callback.
        val trackSelector = (player.trackSelector as? DefaultTrackSelector) ?: return

        // -1 means automatic: the maximum gets the current cap and the minimum gets 0. Any other value goes to both,
        // and in automatic mode the callback receives -1.
        val logMessage = if (bitrate == -1) {
            autoBitrate = true
            val maxBitrate = maxAllowedAutoBitrate    // upper limit for Auto/ABR mode
            trackSelector.setParameters(
                trackSelector.buildUponParameters().setMaxVideoBitrate(maxBitrate)
                    .setMinVideoBitrate(0)
            )
            "Video bitrate set to AUTO (up to ${MediaUtils.formatBitrate(maxBitrate)}]), bitrate listener enabled"
        } else {
            autoBitrate = false
            trackSelector.setParameters(
                trackSelector.buildUponParameters().setMaxVideoBitrate(bitrate)
                    .setMinVideoBitrate(bitrate)
            )
            "Video bitrate set to fixed ${MediaUtils.formatBitrate(bitrate)}, bitrate listener disabled"
        }

        Log.d(TAG, logMessage)
        onBitrateChanged(autoBitrate, bitrate)
    }

    fun logAvailableBitrates(videoTracks: List<VideoTrack>) {
        Log.d(TAG, "Available video bitrates: ${videoTracks.map { MediaUtils.formatBitrate(it.bitrate) }}")

        // Update the maximum bitrate available for automatic adjustment
        updateMaxAutoBitrate(videoTracks)
    }

}
