/*
 * Callbacks from the view to its host. onContentLoaded carries the PlaybackParams that were loaded
 * together with the duration and tracks, so the host can tell which load finished.
 */
package app.playback

/** What the view tells its host about playback. */
interface PlayerCallback {
    fun onPositionChanged(position: Long, duration: Long)
    fun onContentLoaded(playbackParams: PlaybackParams, duration: Long, tracks: Tracks)
    fun onTracksAvailable(tracks: Tracks)
    fun onBufferChanged(percent: Int)
    fun onError(exception: Exception)
    fun onVolumeChanged(volume: Float)
    fun onVideoBitrateChanged(isAuto: Boolean, bitrate: Int)
    fun onPlayerStateChanged(playerState: PlayerState)
    fun onPlaybackStateChanged(state: PlaybackState)
}
