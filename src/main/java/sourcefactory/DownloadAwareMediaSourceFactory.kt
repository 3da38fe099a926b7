/*
 * Chooses a source per item by asking the download manager whether its index holds the item's URL.
 * Listed items play through the download manager, and all others go through storage with the isHls
 * flag. isHls is not used for downloaded items.
 */
package sourcefactory

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.MediaSource
import app.playback.PlaybackComponentProvider
import download.MediaDownloadManager
import source.MediaSourceFactory

/** A URL with a download in the index plays from the download cache; any other through storage. */
class DownloadAwareMediaSourceFactory(
    private val storage: PlaybackComponentProvider,
    private val downloadManager: MediaDownloadManager,
) : MediaSourceFactory {
    override fun createMediaSource(mediaItem: MediaItem, isHls: Boolean): MediaSource =
        if (downloadManager.getDownload(mediaItem.localConfiguration?.uri.toString()) != null) {
            downloadManager.createMediaSource(mediaItem)
        } else {
            storage.createMediaSource(mediaItem, isHls)
        }
}
