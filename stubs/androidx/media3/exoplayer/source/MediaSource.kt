// Stand-in for Media3's androidx.media3.exoplayer.source.MediaSource: a media item and the
// DataSource.Factory the player reads it through.
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource

interface MediaSource {
    val mediaItem: MediaItem
    /**
     * Not part of Media3's MediaSource interface.
     */
    val dataSourceFactory: DataSource.Factory

    interface Factory {
        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }
}
