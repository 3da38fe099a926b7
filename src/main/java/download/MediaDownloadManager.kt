/*
 * The download contract the player and channels use. Downloads are addressed by URL. Listeners get
 * changes, removals, pause and requirement changes, idle and errors. getDownload returning null
 * means the index has no entry, which DownloadAwareMediaSourceFactory uses to pick a source.
 */
package download

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.MediaSource

/**
 * The app's download manager: downloads by URL, reads the download index, and starts, pauses and
 * resumes the download service.
 */
interface MediaDownloadManager {
    /** Plays [mediaItem] from the download cache when it is downloaded. */
    fun createMediaSource(mediaItem: MediaItem): MediaSource

    /** Starts the download service. */
    fun start()

    fun pauseDownloads()

    fun startDownload(url: String)

    fun addListener(listener: MediaDownloadListener)

    fun removeListener(listener: MediaDownloadListener)

    /**
     * Null when the index has no download for the URL; any entry, whatever its state, is returned.
     */
    fun getDownload(url: String): MediaDownload?

    fun isPaused(): Boolean

    fun stopDownload(url: String)

    fun getDownloads(): List<MediaDownload>

    fun resumeDownloads()

    interface MediaDownloadListener {
        fun onDownloadChanged(download: MediaDownload, finalException: Exception?)

        fun onDownloadRemoved(download: MediaDownload)

        fun onDownloadsPausedChanged(isPaused: Boolean)

        fun onWaitingForRequirementsChanged(isWaiting: Boolean)

        fun onIdle()

        fun onError(error: Throwable)
    }
}
