/*
 * Turns an ExoPlayer Download record into a plain, immutable MediaDownload snapshot that holds the
 * request URI as a string, a mapped state and the progress figures. The from factory reads each
 * value once, so a snapshot does not follow any later progress of the same download.
 */
package download

import androidx.media3.exoplayer.offline.Download

data class MediaDownload(
    val url: String,
    val state: DownloadState,
    val percentDownloaded: Float,
    val bytesDownloaded: Long,
) {
    companion object {
        fun from(download: Download): MediaDownload = MediaDownload(
            url = download.request.uri.toString(),
            // Download's state codes mapped onto DownloadState; unknown codes count as stopped
            state = when (download.state) {
                Download.STATE_DOWNLOADING -> DownloadState.DOWNLOADING
                Download.STATE_QUEUED -> DownloadState.QUEUED
                Download.STATE_REMOVING -> DownloadState.REMOVING
                Download.STATE_RESTARTING -> DownloadState.RESTARTING
                Download.STATE_FAILED -> DownloadState.FAILED
                Download.STATE_COMPLETED -> DownloadState.COMPLETED
                else -> DownloadState.STOPPED
            },
            percentDownloaded = download.percentDownloaded,
            bytesDownloaded = download.bytesDownloaded
        )
    }

    /**
     * Seven states, and STOPPED also covers any Download code that from does not match.
     */
    enum class DownloadState {
        QUEUED, STOPPED, DOWNLOADING, COMPLETED, FAILED, REMOVING, RESTARTING
    }
}
