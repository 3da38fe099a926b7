// Stand-in for Media3's ProgressiveMediaSource.Factory (v2.q_2 here): makes a MediaSource that the
// player reads through the given DataSource.Factory.
package v2

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource

class q_2(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
    override fun createMediaSource(mediaItem: MediaItem): MediaSource = object : MediaSource {
        override val mediaItem = mediaItem
        override val dataSourceFactory = this@q_2.dataSourceFactory
    }
}
