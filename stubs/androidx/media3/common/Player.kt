// Stand-in for Media3's Player interface: its state and repeat mode constants, and its Listener,
// whose methods do nothing unless overridden.
package androidx.media3.common

/**
 * Declares no player methods, unlike Media3's Player interface.
 */
interface Player {
    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ONE = 1
        const val REPEAT_MODE_ALL = 2
    }

    interface Listener {
        fun onPlaybackStateChanged(state: Int) {}

        fun onPlayerError(error: PlaybackException) {}

        fun onRepeatModeChanged(repeatMode: Int) {}

        fun onVideoSizeChanged(videoSize: VideoSize) {}

        fun onTracksChanged(tracks: Tracks) {}

        fun onIsPlayingChanged(isPlaying: Boolean) {}
    }
}
