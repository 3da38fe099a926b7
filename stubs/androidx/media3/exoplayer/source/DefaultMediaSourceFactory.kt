// Stand-in for Media3's androidx.media3.exoplayer.source.DefaultMediaSourceFactory: makes a
// MediaSource read through the given DataSource.Factory (the player tells playlists from other
// media by their content).
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.extractor.ExtractorsFactory

class DefaultMediaSourceFactory(
    private val dataSourceFactory: DataSource.Factory,
    val extractorsFactory: ExtractorsFactory,
) : MediaSource.Factory {
    /**
     * Same holder for every item; Media3 chooses the source type from the URI or MIME type.
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource = object : MediaSource {
        override val mediaItem = mediaItem
        override val dataSourceFactory = this@DefaultMediaSourceFactory.dataSourceFactory
    }
}
