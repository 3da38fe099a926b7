package download

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.MediaSource

/**
 * The app's download manager: downloads by URL, reads the download index, and starts, pauses and
 * resumes the download service.
 */
interface MediaDownloadManager {
    /** Plays [mediaItem] from the download cache when it is downloaded. */
    fun createMediaSource3(mediaItem: MediaItem): MediaSource

    fun startService()

    /** Pauses the downloads. */
    fun stopService()

    fun download(url: String)

    fun addListener(listener: MediaDownloadListener)

    fun removeListener(listener: MediaDownloadListener)

    fun getDownload2(url: String): MediaDownload?

    /** The manager's pause flag. */
    fun isDownloading(): Boolean

    fun remove(url: String)

    fun getDownloads2(): List<MediaDownload>

    /** Resumes the downloads. */
    fun start()

    interface MediaDownloadListener {
        fun onDownloadChanged(download: MediaDownload, finalException: Exception?)

        fun onDownloadRemoved(download: MediaDownload)

        fun onDownloadsPausedChanged(isPaused: Boolean)

        fun onWaitingForRequirementsChanged(isWaiting: Boolean)

        fun onIdle()

        fun onError(error: Throwable)
    }
}
