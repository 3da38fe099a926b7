package download

import androidx.media3.exoplayer.offline.Download

/**
 * Holds values copied when from() runs, so later progress on the source download is not reflected
 * here.
 */
data class MediaDownload(
    val url: String,
    val state: DownloadState,
    val percentDownloaded: Float,
    val bytesDownloaded: Long,
) {
    companion object {
        fun from(download: Download): MediaDownload = MediaDownload(
            url = download.request.uri.toString(),
            // Raw download state codes mapped onto DownloadState; unknown codes count as stopped
            state = when (download.state) {
                2 -> DownloadState.DOWNLOADING
                0 -> DownloadState.QUEUED
                5 -> DownloadState.REMOVING
                7 -> DownloadState.RESTARTING
                4 -> DownloadState.FAILED
                3 -> DownloadState.COMPLETED
                else -> DownloadState.STOPPED
            },
            percentDownloaded = download.percentDownloaded,
            bytesDownloaded = download.bytesDownloaded
        )
    }

    /**
     * STOPPED also stands for any raw state code that from() does not list.
     */
    enum class DownloadState {
        QUEUED, STOPPED, DOWNLOADING, COMPLETED, FAILED, REMOVING, RESTARTING
    }
}
