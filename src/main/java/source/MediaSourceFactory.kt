/*
 * The single call the view makes to get a playable source for a media item.
 */
package source

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.MediaSource

/** Makes the media source a player view plays. */
interface MediaSourceFactory {
    fun createMediaSource(mediaItem: MediaItem, isHls: Boolean): MediaSource
}
