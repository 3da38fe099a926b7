/*
 * Exposes a Media3 DownloadManager as a property for the download service.
 */
package notification

import androidx.media3.exoplayer.offline.DownloadManager

/** Hands the download service its Media3 download manager. */
interface NotificationCallback {
    val downloadManagerState: DownloadManager
}
