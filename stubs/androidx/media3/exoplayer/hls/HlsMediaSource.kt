// Stand-in for Media3's androidx.media3.exoplayer.hls.HlsMediaSource: its Factory makes a
// MediaSource that the player reads through the given DataSource.Factory (the player parses the
// playlists). i(flag) is kept and returns the factory.
package androidx.media3.exoplayer.hls

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource

object HlsMediaSource {
    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        var flag = false
            private set

        fun i(flag: Boolean): Factory = apply { this.flag = flag }

        /**
         * Returns a plain holder; unlike Media3's HlsMediaSource, it loads and parses no playlist.
         */
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = object : MediaSource {
            override val mediaItem = mediaItem
            override val dataSourceFactory = this@Factory.dataSourceFactory
        }
    }
}
