/*
 * Forwards player events to Dart as channel calls that ask for no reply, converting values into
 * numbers, strings and maps through ArgParser. It is both the ChannelPresenter that owns the
 * outgoing channel and the playback library's PlayerCallback. The view reports through it, and
 * FramePlayerPlatformView also uses it to clear the channel handler on dispose.
 */
package app.frameplayer

import android.util.Log
import app.frameplayer.ChannelNames.ArgParser
import app.frameplayer.FramePlayerPlatformView.ChannelPresenter
import app.playback.PlaybackParams
import app.playback.PlaybackState
import app.playback.PlayerState
import app.playback.Tracks
import app.player2.toHttpErrorData
import io.flutter.plugin.common.MethodChannel

class PlayerCallback(methodChannel: MethodChannel) :
    ChannelPresenter(methodChannel),
    app.playback.PlayerCallback {
    override fun onPositionChanged(
        position: Long,
        duration: Long,
    ) {
        // Position is converted to Float before dividing, so the slider gets a fraction: 30000
        // over 120000 gives 0.25 rather than the integer 0.
        invokeMethod("updateSlider", position.toFloat() / duration)
    }

    override fun onContentLoaded(
        playbackParams: PlaybackParams,
        duration: Long,
        tracks: Tracks,
    ) {
        Log.d("FramePlayerViewCallback", "onContentLoaded: $playbackParams, duration: $duration, tracks: $tracks")
        // Duration goes out in seconds, so 90500 ms becomes 90.5. The video, audio and text track
        // lists follow in that order.
        invokeMethod(
            "updateDuration",
            duration / 1000.0,
        )
        invokeMethod(
            "updateVideoBitrates",
            tracks.video.map { ArgParser.trackToMap(it) },
        )
        invokeMethod(
            "updateAudio",
            tracks.audio.map { ArgParser.trackToMap(it) },
        )
        invokeMethod(
            "updateSubtitles",
            tracks.text.map { ArgParser.trackToMap(it) },
        )
    }

    override fun onTracksAvailable(tracks: Tracks) {
    }

    override fun onBufferChanged(percent: Int) {
        invokeMethod("updateBuffer", percent.toDouble())
    }

    override fun onError(exception: Exception) {
        // The cause's toString, which includes its class name, is preferred over the exception's
        // own message. When toHttpErrorData gives null, httpCode and responseBody are sent as
        // null.
        val msg = exception.cause?.toString() ?: exception.message
        val http = exception.toHttpErrorData()
        invokeMethod(
            "error",
            ArgParser.errorMap(msg, http?.code, http?.body),
        )
    }

    override fun onVolumeChanged(volume: Float) {
        invokeMethod("onVolumeChanged", volume.toDouble())
    }

    override fun onVideoBitrateChanged(
        isAuto: Boolean,
        bitrate: Int,
    ) {
        invokeMethod(
            "onVideoBitrateChanged",
            bitrate,
        )
    }

    override fun onPlayerStateChanged(playerState: PlayerState) {
        Log.d("FramePlayerViewCallback", "onPlayerStateChanged dummy")
    }

    override fun onPlaybackStateChanged(state: PlaybackState) {
        invokeMethod(
            "playerState",
            ArgParser.stateName(state),
        )
    }
}
