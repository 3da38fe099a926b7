// Stand-in for Media3's Player interface and its Listener. Listener methods do nothing unless
// overridden.
package androidx.media3.common

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}

        fun onPlayerError(error: PlaybackException) {}

        fun onRepeatModeChanged(repeatMode: Int) {}

        fun onVideoSizeChanged(videoSize: VideoSize) {}

        fun onTracksChanged(tracks: Tracks) {}

        fun onIsPlayingChanged(isPlaying: Boolean) {}
    }
}
