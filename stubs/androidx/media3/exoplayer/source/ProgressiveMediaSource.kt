// Stand-in for Media3's androidx.media3.exoplayer.source.ProgressiveMediaSource: its Factory makes
// a MediaSource that the player reads through the given DataSource.Factory.
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource

class ProgressiveMediaSource {
    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        /**
         * Takes no extractors factory; Media3's Factory defaults to DefaultExtractorsFactory.
         */
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = object : MediaSource {
            override val mediaItem = mediaItem
            override val dataSourceFactory = this@Factory.dataSourceFactory
        }
    }
}
