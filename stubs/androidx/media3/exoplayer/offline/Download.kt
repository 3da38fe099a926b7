// Stand-in for Media3's androidx.media3.exoplayer.offline.Download: one download's request, state
// and progress, as a snapshot.
package androidx.media3.exoplayer.offline

/**
 * Carries no stopReason, failureReason or timestamps, which Media3's Download has.
 */
data class Download(
    val request: DownloadRequest,
    val state: Int,
    val contentLength: Long = -1,
    val bytesDownloaded: Long = 0,
) {
    /** Percent of contentLength read; -1 while the length is unknown. */
    val percentDownloaded: Float
        get() = when {
            state == STATE_COMPLETED -> 100f
            contentLength > 0 -> bytesDownloaded * 100f / contentLength
            else -> -1f
        }

    companion object {
        const val STATE_QUEUED = 0
        const val STATE_STOPPED = 1
        const val STATE_DOWNLOADING = 2
        const val STATE_COMPLETED = 3
        const val STATE_FAILED = 4
        const val STATE_REMOVING = 5
        const val STATE_RESTARTING = 7
    }
}
